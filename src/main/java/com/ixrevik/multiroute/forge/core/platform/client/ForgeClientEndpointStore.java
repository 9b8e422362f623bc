package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.endpoint.ClientEndpointGroup;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.common.util.ForgeJsonUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 客户端节点持久化存储（Forge JSON 实现）
 * <p>
 * 负责在 JSON 文件中读写预进入转发用的本地手动端点列表。
 * </p>
 * <p>
 * 数据结构为以服务器名称分组的 {@link ClientEndpoint} 列表：
 * </p>
 * <pre>
 * {
 *   "version": 1,
 *   "groups": [
 *     { "vanillaServerKey": "...", "endpoints": [ ... ] }
 *   ]
 * }
 * </pre>
 * <p>
 * <b>线程安全</b>：所有公开读写方法加 {@code synchronized}。
 * </p>
 * <p>
 * <b>文件损坏恢复</b>：缺失时自动创建默认文件；解析失败时备份旧文件并重置。
 * </p>
 */
public final class ForgeClientEndpointStore implements IClientEndpointStore {

    /**
     * Used when the file holds no positive version and on every reset.
     */
    private static final int DEFAULT_VERSION = 1;

    /** 配置数据版本号。 */
    public int version = DEFAULT_VERSION;

    /** 按服务器名称分组的端点列表。 */
    public List<ClientEndpointGroup> groups = new ArrayList<>();

    /** 持久化文件引用（transient，不参与 JSON 序列化）。 */
    private final transient File file;

    /**
     * 使用持久化文件构造存储实例。
     *
     * @param file 持久化文件，不能为 null
     */
    public ForgeClientEndpointStore(File file) {
        if (file == null) {
            throw new IllegalArgumentException("Config file must not be null");
        }
        this.file = file;
    }

    /**
     * 获取当前端点分组的快照。
     *
     * @return 当前端点分组的不可变列表
     */
    @Override
    public synchronized List<ClientEndpointGroup> snapshot() {
        // The outer list and each group's endpoint list are new, so callers cannot add or remove
        // store entries. Null groups are dropped, and a null endpoint list becomes empty.
        // ClientEndpoint objects are shared with the store.
        List<ClientEndpointGroup> result = new ArrayList<>();
        for (ClientEndpointGroup group : groups) {
            if (group == null) {
                continue;
            }
            List<ClientEndpoint> endpoints = group.endpoints == null ? Collections.<ClientEndpoint>emptyList() : new ArrayList<>(group.endpoints);
            result.add(new ClientEndpointGroup(group.vanillaServerKey, endpoints));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * 从文件加载配置。
     * <p>
     * 加载流程：
     * <ol>
     *   <li>文件缺失 → 创建默认配置并保存</li>
     *   <li>有旧数据 → 加载并规范化端点</li>
     *   <li>解析失败 → 备份旧文件、重置并保存</li>
     * </ol>
     * </p>
     */
    @Override
    public synchronized void load() {
        ForgeLogUtils.info("[MultiRoute] Loading client config: {}", file.getAbsolutePath());

        // A missing file and a path that is a directory both land here and trigger a write of a
        // default file.
        if (!file.isFile()) {
            resetToDefaults();
            save();
            return;
        }

        try {
            ForgeClientEndpointStore loaded = ForgeJsonUtils.readFromFile(file, ForgeClientEndpointStore.class);
            // An empty file reads as null. Throwing sends it down the same backup-and-reset path
            // as malformed JSON.
            if (loaded == null) {
                throw new IOException("Config file is empty");
            }
            // Zero or negative versions fall back to DEFAULT_VERSION.
            this.version = loaded.version > 0 ? loaded.version : DEFAULT_VERSION;
            // 加载后立即规范化各分组的端点
            this.groups = migrateGroups(loaded.groups);
            ForgeLogUtils.info("[MultiRoute] Client config loaded, version={}, groups={}", version, groups.size());
        } catch (Exception e) {
            // Any exception, including one from normalized(), ends here. The backup runs before
            // save() overwrites the original file.
            ForgeLogUtils.error("[MultiRoute] Client config load failed, resetting to defaults", e);
            backupBrokenFile();
            resetToDefaults();
            save();
        }
    }

    /**
     * 保存客户端端点配置（原子写入）。
     */
    @Override
    public synchronized void save() {
        ForgeJsonUtils.writeToFileAtomic(this, file);
    }

    /**
     * 按服务器名称查找端点列表。
     *
     * @param serverName Minecraft 服务器名称，为 null 时返回空列表
     * @return 该服务器下的端点列表，未找到返回空列表
     */
    @Override
    public synchronized List<ClientEndpoint> findByServerName(String serverName) {
        ClientEndpointGroup group = findGroup(serverName);
        if (group == null || group.endpoints == null) {
            return Collections.emptyList();
        }
        List<ClientEndpoint> result = new ArrayList<>();
        for (ClientEndpoint endpoint : group.endpoints) {
            if (endpoint != null) {
                result.add(endpoint);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * 添加端点到指定服务器分组。
     * <p>
     * 自动创建不存在的分组，并生成唯一 ID（如 {@code "local-1"}）。
     * </p>
     *
     * @param serverName Minecraft 服务器名称
     * @param host       目标主机
     * @param port       目标端口
     */
    @Override
    public synchronized void add(String serverName, String host, int port) {
        ClientEndpointGroup group = findOrCreateGroup(serverName);
        // The id starts from size + 1 and the order follows the highest order. With ids local-2
        // and local-3 (size 2) at orders 2 and 3, the new entry gets local-4 with order 4.
        String id = nextId(group);
        int order = 1;
        for (ClientEndpoint endpoint : group.endpoints) {
            if (endpoint != null) {
                order = Math.max(order, endpoint.getOrder() + 1);
            }
        }
        group.endpoints.add(new ClientEndpoint(id, host, port, host, order));
        // Every successful mutation saves immediately.
        save();
    }

    /**
     * 从指定服务器分组中删除端点。
     *
     * @param serverName Minecraft 服务器名称
     * @param id         端点 ID，为 null 时返回 false
     * @return 如果成功删除返回 true，未找到返回 false
     */
    @Override
    public synchronized boolean remove(String serverName, String id) {
        ClientEndpointGroup group = findGroup(serverName);
        if (group == null || group.endpoints == null) {
            return false;
        }
        for (int i = 0; i < group.endpoints.size(); i++) {
            ClientEndpoint endpoint = group.endpoints.get(i);
            // Only the first endpoint with a matching id is removed. A null id never matches.
            if (endpoint != null && id != null && id.equals(endpoint.getId())) {
                group.endpoints.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * 删除指定服务器名称的整个分组。
     *
     * @param serverName Minecraft 服务器名称
     * @return 如果成功删除返回 true，分组不存在返回 false
     */
    @Override
    public synchronized boolean removeGroup(String serverName) {
        ClientEndpointGroup group = findGroup(serverName);
        if (group == null) {
            return false;
        }
        groups.remove(group);
        save();
        return true;
    }

    /**
     * 重命名指定服务器的分组名称。
     * <p>
     * 若新名称已存在，则将旧分组的端点合并到新分组，并删除旧分组。<br>
     * </p>
     *
     * @param oldName 旧服务器名称
     * @param newName 新服务器名称
     * @return 如果成功返回 true，旧分组不存在或新名旧名相同返回 false
     */
    @Override
    public synchronized boolean renameGroup(String oldName, String newName) {
        // Null names or an unchanged name return false without saving.
        if (oldName == null || newName == null || oldName.equals(newName)) {
            return false;
        }
        ClientEndpointGroup group = findGroup(oldName);
        if (group == null) {
            return false;
        }
        ClientEndpointGroup target = findGroup(newName);
        // Merged endpoints are appended after the target's own and keep their ids and order
        // values.
        if (target != null) {
            // 新名已存在：合并旧分组端点到新分组，删除旧分组
            if (target.endpoints == null) {
                target.endpoints = new ArrayList<ClientEndpoint>();
            }
            if (group.endpoints != null) {
                for (ClientEndpoint endpoint : group.endpoints) {
                    if (endpoint != null) {
                        target.endpoints.add(endpoint);
                    }
                }
            }
            groups.remove(group);
        } else {
            // Renaming in place keeps the group at its position in the list.
            group.vanillaServerKey = newName;
        }
        save();
        return true;
    }

    /**
     * 将指定端点向上移动一位（与前一个交换 order）。
     *
     * @param serverName Minecraft 服务器名称
     * @param id         端点 ID
     * @return 如果成功移动返回 true，已是第一位或未找到返回 false
     */
    @Override
    public synchronized boolean moveUp(String serverName, String id) {
        return move(serverName, id, -1);
    }

    /**
     * 将指定端点向下移动一位（与后一个交换 order）。
     *
     * @param serverName Minecraft 服务器名称
     * @param id         端点 ID
     * @return 如果成功移动返回 true，已是最后一位或未找到返回 false
     */
    @Override
    public synchronized boolean moveDown(String serverName, String id) {
        return move(serverName, id, 1);
    }

    /**
     * 按偏移量移动指定端点。
     *
     * @param serverName Minecraft 服务器名称
     * @param id         端点 ID
     * @param delta      偏移方向（-1 向上，1 向下）
     * @return 如果成功移动返回 true，边界条件或未找到返回 false
     */
    private boolean move(String serverName, String id, int delta) {
        ClientEndpointGroup group = findGroup(serverName);
        if (group == null || group.endpoints == null) {
            return false;
        }
        int from = indexOf(group, id);
        if (from < 0) {
            return false;
        }
        int to = from + delta;
        if (to < 0 || to >= group.endpoints.size()) {
            return false;
        }
        ClientEndpoint a = group.endpoints.get(from);
        ClientEndpoint b = group.endpoints.get(to);
        // A null entry at either index blocks the move.
        if (a == null || b == null) {
            return false;
        }
        int orderA = a.getOrder();
        int orderB = b.getOrder();
        // The two endpoints swap both their list positions and their order values, so the list
        // stays in order. With orders 1 and 2 at indices 0 and 1, moveDown on index 0 leaves the
        // moved endpoint at index 1 with order 2.
        group.endpoints.set(from, b.withOrder(orderA));
        group.endpoints.set(to, a.withOrder(orderB));
        save();
        return true;
    }

    private int indexOf(ClientEndpointGroup group, String id) {
        for (int i = 0; i < group.endpoints.size(); i++) {
            ClientEndpoint endpoint = group.endpoints.get(i);
            if (endpoint != null && id != null && id.equals(endpoint.getId())) {
                return i;
            }
        }
        return -1;
    }

    private ClientEndpointGroup findGroup(String serverName) {
        // A null name never matches. The first group with an equal key wins.
        if (serverName == null) {
            return null;
        }
        for (ClientEndpointGroup group : groups) {
            if (group != null && serverName.equals(group.vanillaServerKey)) {
                return group;
            }
        }
        return null;
    }

    private ClientEndpointGroup findOrCreateGroup(String serverName) {
        ClientEndpointGroup group = findGroup(serverName);
        if (group == null) {
            group = new ClientEndpointGroup(serverName, new ArrayList<ClientEndpoint>());
            groups.add(group);
        }
        // Groups read from JSON may carry a null endpoint list, so one is created before add()
        // appends to it.
        if (group.endpoints == null) {
            group.endpoints = new ArrayList<ClientEndpoint>();
        }
        return group;
    }

    private String nextId(ClientEndpointGroup group) {
        int index = group.endpoints.size() + 1;
        String candidate = "local-" + index;
        while (containsId(group, candidate)) {
            index++;
            candidate = "local-" + index;
        }
        return candidate;
    }

    private boolean containsId(ClientEndpointGroup group, String id) {
        for (ClientEndpoint endpoint : group.endpoints) {
            if (endpoint != null && id.equals(endpoint.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将从文件加载的分组列表复制为新列表，
     * 跳过空分组，并对每个端点调用 {@link ClientEndpoint#normalized()}。
     */
    private static List<ClientEndpointGroup> migrateGroups(List<ClientEndpointGroup> loaded) {
        List<ClientEndpointGroup> migrated = new ArrayList<>();
        if (loaded == null) {
            return migrated;
        }
        for (ClientEndpointGroup group : loaded) {
            if (group == null) {
                continue;
            }
            List<ClientEndpoint> endpoints = new ArrayList<>();
            if (group.endpoints != null) {
                for (ClientEndpoint endpoint : group.endpoints) {
                    // Null entries are kept in place, not dropped, so positions match the file;
                    // the readers above skip them.
                    endpoints.add(endpoint == null ? null : endpoint.normalized());
                }
            }
            migrated.add(new ClientEndpointGroup(group.vanillaServerKey, endpoints));
        }
        return migrated;
    }

    /**
     * 重置为默认配置（空分组列表）。
     */
    private void resetToDefaults() {
        this.version = DEFAULT_VERSION;
        this.groups = new ArrayList<ClientEndpointGroup>();
    }

    /**
     * 备份损坏的配置文件为 {@code <文件名>.broken}。
     */
    private void backupBrokenFile() {
        File parent = file.getParentFile();
        // Without a parent directory the backup goes to ".". For example, "client.json" becomes
        // "client.json.broken", which replaces any earlier backup.
        File backup = new File(parent != null ? parent : new File("."), file.getName() + ".broken");
        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed backup is only logged; load() still resets and saves.
            ForgeLogUtils.error("[MultiRoute] Backup of broken client config failed", e);
        }
    }
}
