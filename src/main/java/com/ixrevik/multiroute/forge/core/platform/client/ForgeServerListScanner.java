/*
 * Makes saved server names unique. It loads a separate ServerList for the given client and copies
 * every entry's name in list order. Those names go through ServerNameNormalizer.uniquify, and each
 * entry whose result differs is renamed. The list is saved only if at least one name changed. Any
 * failure while loading, renaming or saving is logged as a warning and swallowed, so callers never
 * see an exception.
 */
package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.endpoint.ServerNameNormalizer;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

/**
 * Forge 平台服务器列表扫描器——负责扫描并同步重名服务器。
 * <p>
 * 核心逻辑：自动为重名服务器追加序号并持久化，保证每个服务器名称唯一。
 */
public final class ForgeServerListScanner {
    private ForgeServerListScanner() {}

    /**
     * 扫描服务器列表，对重名的服务器自动追加序号并持久化。
     * <p>
     * 做以下工作：
     * <ul>
     *   <li>读取 servers.dat 中的所有 ServerData</li>
     *   <li>用 {@link ServerNameNormalizer#uniquify(java.util.List)} 重命名重名条目</li>
     *   <li>仅当有变化时才持久化（写 servers.dat）</li>
     * </ul>
     */
    public static void normalizeServerNames(final Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        try {
            // Renames go to this instance's entries and reach disk only through its own save().
            ServerList serverList = new ServerList(minecraft);
            List<ServerData> servers = readServers(serverList);
            // An empty list means there is nothing to compare, so nothing is written.
            if (servers == null || servers.isEmpty()) {
                return;
            }
            // 提取所有服务器名称
            List<String> names = new ArrayList<String>();
            // Names stay index-aligned with servers, because the uniquify result is matched back
            // by position.
            for (ServerData server : servers) {
                names.add(server.name);
            }
            // 使用 ServerNameNormalizer 对重名自动追加序号
            List<String> uniqueNames = ServerNameNormalizer.uniquify(names);
            boolean changed = false;
            // The loop is bounded by both sizes, so a shorter result list leaves the remaining
            // servers untouched.
            for (int i = 0; i < servers.size() && i < uniqueNames.size(); i += 1) {
                ServerData server = servers.get(i);
                String newName = uniqueNames.get(i);
                String oldName = server.name;
                // A null result is ignored. If uniquify returns a different string for the second
                // of two "Hub" entries, only that entry is renamed and changed becomes true.
                if (newName != null && !newName.equals(oldName)) {
                    server.name = newName;
                    changed = true;
                    ForgeLogUtils.info("[MultiRoute] 重名服务器已重命名: '{}' -> '{}'", oldName, newName);
                }
            }
            // 仅当有变化时才持久化
            if (changed) {
                serverList.save();
                ForgeLogUtils.info("[MultiRoute] 已修复重名服务器并保存");
            }
        } catch (Throwable error) {
            ForgeLogUtils.warn("[MultiRoute] 扫描服务器名称失败", error);
        }
    }

    /**
     * 通过遍历读取 ServerList 中的所有条目。
     */
    private static List<ServerData> readServers(ServerList serverList) {
        List<ServerData> servers = new ArrayList<ServerData>();
        for (int i = 0; i < serverList.size(); i += 1) {
            servers.add(serverList.get(i));
        }
        return servers;
    }
}
