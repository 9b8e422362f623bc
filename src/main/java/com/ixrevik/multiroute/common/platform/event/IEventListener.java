package com.ixrevik.multiroute.common.platform.event;

/**
 * 平台事件监听契约。
 *
 * <p>用于将平台差异较大的 GUI 事件统一收敛到跨平台接口。
 * 目前收敛“多人 -> 连接”按钮点击事件。</p>
 */
public interface IEventListener {

    /**
     * “多人 -> 连接”按钮点击回调。
     *
     * @param menuScreen 多人菜单界面实例
     * @param button 被点击的按钮实例
     * @return true 表示事件已处理并阻止默认流程
     */
    boolean onJoinButtonClicked(Object menuScreen, Object button);
}
