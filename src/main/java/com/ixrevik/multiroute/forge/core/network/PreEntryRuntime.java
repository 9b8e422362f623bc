/*
 * Holds the shared dependencies for the pre-entry stage in static volatile fields, and attaches
 * the pre-entry and outbound-byte handlers to a connection's pipeline. initialize publishes the
 * endpoint store, the pre-entry service and the three version strings. setPlayerTracker publishes
 * the tracker on its own, and clear resets all six fields to null. Every getter returns whatever
 * is currently published, so callers see null before initialize or after clear. inject adds the
 * pre-entry handler at most once per pipeline, then passes the channel to
 * ServerTrafficMonitor.install.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

/**
 * 预进入运行期依赖注册表。
 *
 * 网络初始化阶段通过本类提供 {@link ForgeEndpointStore} 与 {@link PreEntryService}，
 * 并由 {@link #inject(Channel)} 在连接上挂载 {@link MultiRoutePreEntryHandler}。
 */
public final class PreEntryRuntime {

    /** 预进入 Handler 在原版 pipeline 中的固定名称。 */
    public static final String HANDLER_NAME = "multiroute_pre_entry";

    /**
     * Marked volatile so a value written by initialize on one thread is visible to Netty threads
     * reading it through the getters, with no extra locking.
     */
    private static volatile ForgeEndpointStore endpointStore;
    private static volatile PreEntryService preEntryService;
    /** 在线玩家追踪器，用于将玩家归属到入口。 */
    private static volatile ActivePlayerTracker playerTracker;
    /** 版本与加载器元数据。 */
    private static volatile String modVersion;
    private static volatile String minecraftVersion;
    private static volatile String loaderType;

    private PreEntryRuntime() {
    }

    /**
     * 注册预进入运行期依赖。若 {@code endpointStore} 或 {@code service}
     * 为 {@code null}，视为严重初始化错误，直接抛 {@link IllegalArgumentException}。
     */
    public static void initialize(
            ForgeEndpointStore endpointStore,
            PreEntryService preEntryService,
            String modVersion,
            String minecraftVersion,
            String loaderType) {
        // Only the two services are checked; the three version strings are stored as given and may
        // be null.
        if (endpointStore == null) {
            throw new IllegalArgumentException("入口配置存储不能为空");
        }
        if (preEntryService == null) {
            throw new IllegalArgumentException("预进入服务不能为空");
        }
        PreEntryRuntime.endpointStore = endpointStore;
        PreEntryRuntime.preEntryService = preEntryService;
        PreEntryRuntime.modVersion = modVersion;
        PreEntryRuntime.minecraftVersion = minecraftVersion;
        PreEntryRuntime.loaderType = loaderType;
    }

    /** 回收预进入运行期依赖。 */
    public static void clear() {
        endpointStore = null;
        preEntryService = null;
        playerTracker = null;
        modVersion = null;
        minecraftVersion = null;
        loaderType = null;
    }

    /**
     * initialize does not set the tracker, so it stays null until this is called, and clear drops
     * it again.
     */
    public static void setPlayerTracker(ActivePlayerTracker tracker) {
        playerTracker = tracker;
    }

    public static ActivePlayerTracker getPlayerTracker() {
        return playerTracker;
    }

    public static ForgeEndpointStore getEndpointStore() {
        return endpointStore;
    }

    public static PreEntryService getPreEntryService() {
        return preEntryService;
    }

    public static String getModVersion() {
        return modVersion;
    }

    public static String getMinecraftVersion() {
        return minecraftVersion;
    }

    public static String getLoaderType() {
        return loaderType;
    }

    /**
     * 将预进入 Handler 注入到指定 {@link Channel} 的 pipeline 中 "splitter" 之前。
     *
     * 仅当原版 pipeline 中存在 "splitter" handler 才注入；随后挂载出站字节统计 handler。
     */
    public static void inject(Channel channel) {
        if (channel == null) {
            return;
        }
        ChannelPipeline pipeline = channel.pipeline();
        // The name check makes repeated calls on the same channel harmless; Netty's addBefore
        // throws IllegalArgumentException on a duplicate handler name.
        if (pipeline.get(HANDLER_NAME) == null) {
            if (pipeline.get("splitter") == null) {
                ForgeLogUtils.warn("[多入口] 原版 pipeline 中没有 splitter，不注入预进入 Handler");
                return;
            }
            // Inbound data flows from the head toward the tail, so placing the handler before
            // splitter lets it see the raw bytes ahead of framing.
            pipeline.addBefore("splitter", HANDLER_NAME, new MultiRoutePreEntryHandler());
        }
        // 挂载字节统计 handler：用于仪表盘流量统计。
        ServerTrafficMonitor.install(channel);
    }
}
