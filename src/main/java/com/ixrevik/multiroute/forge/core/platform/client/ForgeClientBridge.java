package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;
import com.ixrevik.multiroute.common.platform.client.IClientBridge;
import com.ixrevik.multiroute.forge.client.screen.ForgePreEntryScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

/**
 * 客户端平台桥接 - Forge 实现
 * <p>
 * 实现 Common 模块定义的 {@link IClientBridge} 接口，
 * 封装 Forge 平台特定的客户端操作（屏幕打开、连接发起、父屏幕返回等），
 * 通过 {@link ForgeScreenNavigator} 导航。
 * </p>
 */
public final class ForgeClientBridge implements IClientBridge {

    /**
     * 获取当前选中服务器的地址。
     * <p>
     * 从 Forge {@link JoinMultiplayerScreen} 的服务器列表中获取当前
     * 选中条目，读取其服务器地址并返回。
     * </p>
     *
     * @param multiplayerGui 多人游戏主屏幕实例（{@link JoinMultiplayerScreen}）
     * @return 选中服务器的地址字符串，未选中或访问失败则返回 {@code null}
     */
    @Override
    public String getSelectedServerAddress(Object multiplayerGui) {
        // Any other object, including null, gives null instead of an exception.
        if (!(multiplayerGui instanceof JoinMultiplayerScreen)) {
            return null;
        }
        return ForgeServerListAccessor.getSelectedServerAddress((JoinMultiplayerScreen) multiplayerGui);
    }

    /**
     * 打开预进入屏幕。
     * <p>
     * 创建 {@link ForgePreEntryScreen} 并通过 {@link ForgeScreenNavigator} 导航。
     * </p>
     *
     * @param context 封装预进入流程所需数据的上下文
     * @throws IllegalArgumentException 如果 context 为 null
     */
    @Override
    public void openPreEntryScreen(PreEntryFlowContext context) {
        // A null context is rejected before any screen is built.
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }

        ForgePreEntryScreen screen = new ForgePreEntryScreen(context);
        ForgeScreenNavigator.openPreEntry(screen);
    }

    /**
     * 打开连接中屏幕。
     * <p>
     * 构造服务器信息对象，将 {@code parentScreen} 注入为父屏幕并通过
     * {@link ForgeScreenNavigator} 导航。
     * </p>
     *
     * @param host         目标端点地址（IP）
     * @param port         目标端点端口
     * @param parentScreen 连接失败后返回的父屏幕实例（{@link Screen}）
     * @throws IllegalArgumentException 如果 host 为 null/空、parentScreen 非 Screen
     */
    @Override
    public void openConnectingScreen(String host, int port, Object parentScreen) {
        // A blank host such as "  " is rejected as well as null.
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("host 不能为空");
        }
        if (!(parentScreen instanceof Screen)) {
            throw new IllegalArgumentException("parentScreen 必须是 Screen");
        }

        String serverAddress = host + ":" + port;
        // A fresh entry is built on every call; it is never taken from the server list.
        ServerData serverData = new ServerData("MultiRoute", serverAddress, ServerData.Type.OTHER);
        ForgeScreenNavigator.openConnecting((Screen) parentScreen, serverData);
    }

    /**
     * 返回父屏幕（通常是多人游戏服务器选择界面）。
     * <p>
     * 通过 {@link ForgeScreenNavigator#returnTo(Screen)} 统一导航；
     * 参数不是 {@link Screen} 时不做任何操作。
     * </p>
     *
     * @param parentScreen 父屏幕实例（{@link JoinMultiplayerScreen}）
     */
    @Override
    public void returnToParent(Object parentScreen) {
        // Null and non-Screen input are ignored here, whereas openConnectingScreen throws for
        // them.
        if (!(parentScreen instanceof Screen)) {
            return;
        }
        ForgeScreenNavigator.returnTo((Screen) parentScreen);
    }
}
