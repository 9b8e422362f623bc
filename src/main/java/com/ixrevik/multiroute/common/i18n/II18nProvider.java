package com.ixrevik.multiroute.common.i18n;

// 中文说明：本地化消息提供者的通用抽象
//
// 功能概述：
//   将“取得某个 I18nKey 的展示文本”抽象为接口，使通用模块只依赖于此
//   接口而无需直接引用 net.minecraft.client 类。
//
// 使用示例：
//   String text = provider.translate(I18nKey.COMMAND_RELOAD_SUCCESS);
public interface II18nProvider {

    // 根据消息键取本地化文本
    // key: 消息键
    // args: 可选格式化参数
    String translate(I18nKey key, Object... args);
}
