/*
 * Reads server information out of the multiplayer screen without changing it. The screen's
 * selection list is fetched by reflection from its serverSelectionList field. Then either the
 * selected entry or the run of online-server entries at the head of the list is unwrapped to
 * ServerData and read for its ip or name. A null screen, a missing list, or a selection that is
 * not an online-server entry yields null, or an empty list of names.
 */
package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Forge 平台服务器列表访问器。
 * <p>
 * 封装从 JoinMultiplayerScreen / ServerSelectionList 读取
 * 服务器信息的底层反射与原生调用逻辑，仅做数据获取，不负责数据修改。
 */
public final class ForgeServerListAccessor {
    private ForgeServerListAccessor() {
    }

    /**
     * 获取当前选中服务器的地址。
     */
    public static String getSelectedServerAddress(final JoinMultiplayerScreen screen) {
        // Chains the selected-entry lookup with the ip read, so any null along the way comes back
        // as null.
        return readServerAddress(readSelectedServerData(screen));
    }

    /**
     * 获取当前选中服务器的名称。
     */
    public static String getSelectedServerName(final JoinMultiplayerScreen screen) {
        return readServerName(readSelectedServerData(screen));
    }

    /**
     * 获取列表中所有服务器的名称。
     */
    public static List<String> getAllServerNames(final JoinMultiplayerScreen screen) {
        final List<String> serverNames = new ArrayList<>();
        final ServerSelectionList serverSelectionList = serverListSelector(screen);
        if (serverSelectionList == null) {
            return serverNames;
        }

        // 遍历到第一个非在线服务器条目为止
        for (int i = 0; ; i++) {
            final ServerSelectionList.Entry entry = serverSelectionList.children().get(i);
            if (entry == null || !(entry instanceof ServerSelectionList.OnlineServerEntry)) {
                break;
            }

            final String serverName = readServerName(((ServerSelectionList.OnlineServerEntry) entry).getServerData());
            // Null names are skipped here and empty names are skipped below; duplicates are kept,
            // in list order.
            if (serverName == null) {
                continue;
            }

            if (!serverName.isEmpty()) {
                serverNames.add(serverName);
            }
        }

        return serverNames;
    }

    /**
     * 读取 ServerData 的地址字段（Forge 原生字段名：ip）。
     */
    public static String readServerAddress(final ServerData serverData) {
        return serverData == null ? null : serverData.ip;
    }

    /**
     * 读取 ServerData 的名称字段。
     */
    public static String readServerName(final ServerData serverData) {
        return serverData == null ? null : serverData.name;
    }

    /**
     * 从 JoinMultiplayerScreen 读取当前选中的 ServerData。
     */
    private static ServerData readSelectedServerData(final JoinMultiplayerScreen screen) {
        final ServerSelectionList serverSelectionList = serverListSelector(screen);
        if (serverSelectionList == null) {
            return null;
        }

        // No selection gives null, and null fails the instanceof test, so both cases return null.
        final ServerSelectionList.Entry selected = serverSelectionList.getSelected();
        if (!(selected instanceof ServerSelectionList.OnlineServerEntry)) {
            return null;
        }

        return ((ServerSelectionList.OnlineServerEntry) selected).getServerData();
    }

    /**
     * 通过反射获取 JoinMultiplayerScreen 的 serverSelectionList 字段。
     */
    private static ServerSelectionList serverListSelector(final JoinMultiplayerScreen screen) {
        if (screen == null) {
            return null;
        }

        // The private field is read by name through ReflectionCache and cast, so a value of
        // another type would throw ClassCastException.
        return (ServerSelectionList) ReflectionCache.getFieldValue(screen, JoinMultiplayerScreen.class, "serverSelectionList");
    }
}
