/*
 * Switches the client between screens. A screen is shown by handing it to ForgeMinecraftInstance.
 * A server connection is started through the game's ConnectScreen, either from existing ServerData
 * or from an Endpoint whose host and port are first joined into an address. Each switch is logged
 * with the target screen class or the address.
 */
package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Forge 平台 Screen 切换工具类。
 * <p>
 * 封装 Screen 之间的跳转逻辑。
 */
public final class ForgeScreenNavigator {
    private ForgeScreenNavigator() {
    }

    /**
     * 打开预进入屏幕。
     */
    public static void openPreEntry(final Screen preEntryScreen) {
        ForgeLogUtils.info("[MultiRoute] openPreEntry 切换到: {}", preEntryScreen.getClass().getName());
        ForgeMinecraftInstance.displayScreen(preEntryScreen);
    }

    /**
     * 直接连接到 ServerData 指定的地址。
     */
    public static void openConnecting(final Screen parentScreen, final ServerData serverData) {
        ForgeLogUtils.info("[MultiRoute] openConnecting 地址: {}", serverData.ip);
        // The stored ip string, a host with an optional port, is parsed into the address the
        // connect screen uses; parentScreen is the screen the connect flow returns to.
        ConnectScreen.startConnecting(
            parentScreen,
            ForgeMinecraftInstance.get(),
            ServerAddress.parseString(serverData.ip),
            serverData,
            false,
            null);
    }

    /**
     * 连接到指定的 Endpoint。
     */
    public static void openConnecting(final Screen parentScreen, final Endpoint endpoint, final String originalServerName) {
        // Host and port are joined with a colon, e.g. host "alpha" and port 25565 give
        // "alpha:25565".
        final String address = endpoint.getHost() + ":" + endpoint.getPort();
        // The server keeps its list name when one is given and otherwise falls back to the
        // endpoint id. It is typed OTHER and then connected through the ServerData overload.
        final ServerData serverData = new ServerData(
            originalServerName != null ? originalServerName : endpoint.getId(),
            address,
            ServerData.Type.OTHER);
        openConnecting(parentScreen, serverData);
    }

    /**
     * 返回之前的屏幕。
     */
    public static void returnTo(final Screen parentScreen) {
        ForgeLogUtils.info("[MultiRoute] returnTo 切换到: {}", parentScreen.getClass().getName());
        ForgeMinecraftInstance.displayScreen(parentScreen);
    }
}
