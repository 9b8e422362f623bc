/*
 * Holds a version and an endpoint list as public fields that ForgeJsonUtils reads from and writes
 * to one JSON file. Every public method is synchronized on the store, so edits, loads and saves
 * never interleave. load() must run before the list reflects the file. A missing file resets to an
 * empty list and writes it out. A failed load first copies the bad file aside, then resets and
 * writes. Each mutating method saves right after changing the list, and readers get a copy through
 * snapshot().
 */
package com.ixrevik.multiroute.forge.core.platform.server;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.platform.server.IEndpointStore;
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
 * 线程安全的端点配置存储（Forge 平台）。
 *
 * 保存通过 ForgeJsonUtils.writeToFileAtomic 原子写入；加载失败时备份为 .broken 并恢复默认配置。
 * <p>
 * 瞬态引用使用 {@code transient} 字段标记，序列化时跳过。
 */
public final class ForgeEndpointStore implements IEndpointStore {

    /**
     * A loaded version of zero or below falls back to this value.
     */
    private static final int DEFAULT_VERSION = 1;

    public int version = DEFAULT_VERSION;
    public List<Endpoint> endpoints = new ArrayList<>();

    /**
     * Fixed at construction; load, save and backup all use this one path.
     */
    private final transient File file;

    public ForgeEndpointStore(File file) {
        if (file == null) {
            throw new IllegalArgumentException("配置文件不能为空");
        }
        this.file = file;
    }

    @Override
    public synchronized List<Endpoint> snapshot() {
        // The copy keeps later adds and removals out of the returned view. The Endpoint objects
        // are shared, and null entries are kept.
        return Collections.unmodifiableList(new ArrayList<>(endpoints));
    }

    @Override
    public synchronized void load() {
        ForgeLogUtils.info("[MultiRoute] Loading config file: {}", file.getAbsolutePath());
        if (!file.isFile()) {
            resetToDefaults();
            save();
            return;
        }
        try {
            ForgeEndpointStore loaded = ForgeJsonUtils.readFromFile(file, ForgeEndpointStore.class);
            // Treating a null read as an error sends it down the backup-and-reset path instead of
            // leaving the old list in place.
            if (loaded == null) {
                throw new IOException("Config file is empty");
            }
            this.version = loaded.version > 0 ? loaded.version : DEFAULT_VERSION;
            this.endpoints = migrateEndpoints(loaded.endpoints);
            ForgeLogUtils.info("[MultiRoute] Config loaded, version={}, endpoints={}", version, endpoints.size());
        } catch (Exception exception) {
            ForgeLogUtils.error("[MultiRoute] Config load failed, resetting to defaults", exception);
            // The backup is taken before save, because the default write replaces the file and
            // would otherwise destroy the bad content.
            backupBrokenFile();
            resetToDefaults();
            save();
        }
    }

    @Override
    public synchronized void save() {
        ForgeJsonUtils.writeToFileAtomic(this, file);
    }

    @Override
    public synchronized void add(String host, int port) {
        add(host, port, Endpoint.DEFAULT_BANDWIDTH_TYPE, 0);
    }

    public synchronized void add(String host, int port, BandwidthType bandwidthType, int maxMbps) {
        String id = nextId();
        BandwidthType resolvedType = bandwidthType != null ? bandwidthType : Endpoint.DEFAULT_BANDWIDTH_TYPE;
        // Zero and negative limits both become 0, so -5 is stored as 0.
        int resolvedMaxMbps = maxMbps > 0 ? maxMbps : 0;
        // The order follows the highest order, so it stays unique after a removal.
        int order = 1;
        // The new order is one above the highest existing order, or 1 for an empty list. With
        // orders 1 and 4, the new endpoint gets 5.
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null) {
                order = Math.max(order, endpoint.getOrder() + 1);
            }
        }
        endpoints.add(new Endpoint(
                id,
                host,
                port,
                id,
                true,
                order,
                true,
                resolvedMaxMbps,
                resolvedType
        ));
        save();
    }

    @Override
    public synchronized boolean remove(String id) {
        Endpoint endpoint = find(id);
        if (endpoint == null) {
            return false;
        }
        // Removes the instance that find returned. The other endpoints keep their orders, so gaps
        // can remain.
        endpoints.remove(endpoint);
        save();
        return true;
    }

    @Override
    public synchronized boolean setEnabled(String id, boolean enabled) {
        for (int i = 0; i < endpoints.size(); i++) {
            Endpoint endpoint = endpoints.get(i);
            // Only the first entry with this id is replaced. The list slot is swapped for the copy
            // built by withEnabled.
            if (endpoint != null && id != null && id.equals(endpoint.getId())) {
                endpoints.set(i, endpoint.withEnabled(enabled));
                save();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean setBandwidthType(String id, BandwidthType bandwidthType) {
        for (int i = 0; i < endpoints.size(); i++) {
            Endpoint endpoint = endpoints.get(i);
            if (endpoint != null && id != null && id.equals(endpoint.getId())) {
                endpoints.set(i, endpoint.withBandwidthType(bandwidthType));
                save();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean setMaxMbps(String id, int maxMbps) {
        for (int i = 0; i < endpoints.size(); i++) {
            Endpoint endpoint = endpoints.get(i);
            if (endpoint != null && id != null && id.equals(endpoint.getId())) {
                // maxMbps is passed as given. Unlike add, this method does no clamping, and any
                // check is up to withMaxMbps.
                endpoints.set(i, endpoint.withMaxMbps(maxMbps));
                save();
                return true;
            }
        }
        return false;
    }

    public synchronized Endpoint find(String id) {
        if (id == null) {
            return null;
        }
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null && id.equals(endpoint.getId())) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * A null list becomes empty. Null entries stay null at their positions, and every other entry
     * is replaced by its normalized form.
     */
    private static List<Endpoint> migrateEndpoints(List<Endpoint> loaded) {
        List<Endpoint> migrated = new ArrayList<>();
        if (loaded == null) {
            return migrated;
        }
        for (Endpoint endpoint : loaded) {
            migrated.add(endpoint == null ? null : endpoint.normalized());
        }
        return migrated;
    }

    private void resetToDefaults() {
        this.version = DEFAULT_VERSION;
        this.endpoints = new ArrayList<>();
    }

    private void backupBrokenFile() {
        File dir = file.getParentFile();
        // A file with no parent gets its backup in the working directory, so "endpoints.json"
        // becomes "./endpoints.json.broken". Any earlier backup is overwritten.
        File backup = new File(dir != null ? dir : new File("."), file.getName() + ".broken");
        try {
            Files.copy(file.toPath(), backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            ForgeLogUtils.error("[MultiRoute] Backup of broken config failed", exception);
        }
    }

    private synchronized String nextId() {
        // Numbering starts one past the list size and counts up past taken ids. With endpoint-1
        // and endpoint-3 present, the size is 2, so endpoint-3 is tried first and endpoint-4 is
        // returned. The lock is re-entrant, so calling this from synchronized add is fine.
        int index = endpoints.size() + 1;
        String candidate = "endpoint-" + index;
        while (find(candidate) != null) {
            index++;
            candidate = "endpoint-" + index;
        }
        return candidate;
    }
}
