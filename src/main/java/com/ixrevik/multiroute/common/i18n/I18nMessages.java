package com.ixrevik.multiroute.common.i18n;

// 中文说明：本地化消息便捷访问封装
//
// 功能概述：
//   基于注入的 II18nProvider 提供按枚举键取串的便捷方法，以及按语义命名的
//   预进入屏幕访问器。
//
// 设计约束：
//   仅依赖 II18nProvider 接口，不直接引用 net.minecraft.client 类。
//
// 使用示例：
//   I18nMessages messages = new I18nMessages(provider);
//   String title = messages.preEntryScreenTitle();
//   String probing = messages.preEntryScreenProbing();
public final class I18nMessages {

    private final II18nProvider provider;

    // 构造便捷封装
    // provider: 本地化提供者
    public I18nMessages(II18nProvider provider) {
        // Rejecting null here means get() never has to check the provider.
        if (provider == null) {
            throw new IllegalArgumentException("provider 不能为空");
        }
        this.provider = provider;
    }

    // 按枚举键取串；key 为 null 时返回空串
    // key: 本地化消息键
    // args: 格式化参数
    public String get(I18nKey key, Object... args) {
        // A null key returns "" without calling the provider. Non-null keys pass args to translate
        // unchanged.
        if (key == null) {
            return "";
        }
        return provider.translate(key, args);
    }

    // ------------------------------------------------------------------
    // 预进入等待屏幕访问器
    // ------------------------------------------------------------------

    public String preEntryScreenTitle() {
        return get(I18nKey.PRE_ENTRY_SCREEN_TITLE);
    }

    public String preEntryScreenProbing() {
        return get(I18nKey.PRE_ENTRY_SCREEN_PROBING);
    }

    public String preEntryScreenConnecting() {
        return get(I18nKey.PRE_ENTRY_SCREEN_CONNECTING);
    }

    public String preEntryScreenDone() {
        return get(I18nKey.PRE_ENTRY_SCREEN_DONE);
    }

    /**
     * This maps to PRE_ENTRY_SCREEN_CANCEL despite the shorter name.
     */
    public String cancel() {
        return get(I18nKey.PRE_ENTRY_SCREEN_CANCEL);
    }
}
