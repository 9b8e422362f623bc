/*
 * Counts the bytes the server writes on each connection, smooths them into a per-second rate, and
 * reports them per player or summed per endpoint. install adds an outbound handler with a fresh
 * counter and registers that counter under its channel; the handler adds each written message's
 * size on Netty threads. A daemon sampler, started when the class loads, calls sample on every
 * registered counter once a second. bindPlayer finds the player's channel by reflection and
 * records its counter together with a join time and byte baseline, which both snapshot methods
 * read. unbindPlayer and channel inactivity remove entries from the two maps.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.core.platform.reflection.ReflectionCache;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * 出站流量统计：按连接记录服务器发出的字节数并归属到玩家，可输出按 endpoint 聚合的 Mbps
 * 或逐玩家明细。
 *
 * 设计：在 {@link Channel} 的原版 pipeline 中于 "prepender" 之前插入一个
 * 出站 {@link ChannelDuplexHandler}，重写 write 方法统计 {@link ByteBuf}
 * 可读字节数与 {@link FileRegion} 长度。Handler 在构造时绑定到当前 Channel 的计数器对象，
 * 与具体 playerId 解耦；玩家通过 {@link #bindPlayer(ServerPlayer)} 关联到计数器。
 * 每秒采样一次，计算指数加权平均速率。
 *
 * 线程模型：write 在 Netty 线程调用，仅做原子累加；采样在定时线程。
 */
public final class ServerTrafficMonitor {

    /** 固定 handler 名称：用于检测是否已挂载。 */
    public static final String OUTBOUND_HANDLER_NAME = "multiroute_outbound_bytes";

    /** EWMA 平滑系数 (越小越平滑)。 */
    private static final double CURRENT_RATE_ALPHA = 0.3;

    /** 每个 Channel 的字节计数器。 */
    private static final Map<Channel, ChannelTrafficCounter> BY_CHANNEL = new ConcurrentHashMap<>();

    /** playerId 已绑定对象：便于按 endpoint 聚合，以及计算玩家流量。 */
    private static final Map<String, PlayerTrafficRecord> BY_PLAYER = new ConcurrentHashMap<>();

    /** 定时线程：每秒采样一次。 */
    private static final ScheduledExecutorService SAMPLER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "MultiRoute-TrafficSampler");
                    // A daemon thread, so the sampler never keeps the JVM alive at shutdown.
                    t.setDaemon(true);
                    return t;
                }
            });

    static {
        // Runs in the static initializer, so sampling starts the first time the class is used,
        // with the first tick one second later.
        SAMPLER.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sampleAll();
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    private ServerTrafficMonitor() {
    }

    /**
     * 在指定 Channel 上挂载计数 handler。若已挂载或缺失 prepender 则跳过。
     *
     * 该 Channel 的计数器同时登记到 BY_CHANNEL，以便绑定玩家时查询。
     */
    public static void install(Channel channel) {
        if (channel == null) {
            return;
        }
        ChannelPipeline pipeline = channel.pipeline();
        // Returning here keeps the counter already registered for this channel in BY_CHANNEL,
        // instead of replacing it with a new one that no handler feeds.
        if (pipeline.get(OUTBOUND_HANDLER_NAME) != null) {
            return;
        }
        // With no prepender to anchor to, the channel is neither counted nor registered, so a
        // later bindPlayer for it returns early.
        if (pipeline.get("prepender") == null) {
            return;
        }
        // Each install creates one counter, shared by the handler and the map entry, so the
        // handler never needs to know which player owns the channel.
        ChannelTrafficCounter counter = new ChannelTrafficCounter();
        BY_CHANNEL.put(channel, counter);
        // Outbound events move from tail toward head, so this handler sees each message after
        // prepender has handled it.
        pipeline.addBefore("prepender", OUTBOUND_HANDLER_NAME, new OutboundTrafficHandler(counter));
    }

    /**
     * 将玩家与其连接的计数器绑定到流量统计中。
     */
    public static void bindPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Null when any reflective hop yields null; the player is then not tracked.
        Channel channel = resolveChannel(player);
        if (channel == null) {
            return;
        }
        ChannelTrafficCounter counter = BY_CHANNEL.get(channel);
        if (counter == null) {
            return;
        }
        // The baseline leaves out bytes sent before binding, for example during login, from the
        // player's average and total.
        long now = System.currentTimeMillis();
        PlayerTrafficRecord record = new PlayerTrafficRecord(
                player.getUUID().toString(),
                player.getName().getString(),
                counter,
                now,
                counter.totalBytes.get());
        // Keyed by the UUID string, so binding the same player again replaces the old record and
        // restarts its join time and byte baseline.
        BY_PLAYER.put(record.playerId, record);
    }

    /** 玩家离线时清理登记项。 */
    public static void unbindPlayer(String playerId) {
        if (playerId != null) {
            BY_PLAYER.remove(playerId);
        }
    }

    /** 连接关闭时回收计数器。 */
    public static void onChannelClosed(Channel channel) {
        if (channel != null) {
            // After removal, sampleAll no longer updates this counter.
            BY_CHANNEL.remove(channel);
        }
    }

    /**
     * 按当前登记的 playerId 聚合每个 endpoint 的实时 Mbps; key 为 endpointId，value 为
     * 该 endpoint 下所有在线玩家连接当前出站速率的总和 (单位 Mbps)。
     * 未登记 endpoint 的玩家被跳过。
     */
    public static Map<String, Double> snapshotMbps() {
        // With no tracker, every record is skipped and the result is an empty map.
        ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
        Map<String, Double> result = new HashMap<String, Double>();
        for (PlayerTrafficRecord record : BY_PLAYER.values()) {
            String endpoint = tracker == null ? null : tracker.addressOf(record.playerId);
            if (endpoint == null) {
                continue;
            }
            // Converts bytes per second to megabits per second: 125,000 B/s × 8 / 1,000,000 = 1.0
            // Mbps.
            double mbps = record.counter.currentBytesPerSecond * 8.0 / 1_000_000.0;
            Double prev = result.get(endpoint);
            // Players on the same endpoint add up: rates of 0.5 and 1.5 Mbps give 2.0 for that
            // key.
            result.put(endpoint, (prev == null ? 0.0 : prev.doubleValue()) + mbps);
        }
        return result;
    }

    /**
     * 返回逐玩家的流量明细（当前速率、自绑定以来的平均速率与累计字节数），按玩家名排序。
     */
    public static List<PlayerTrafficSample> snapshotPlayers() {
        ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
        long now = System.currentTimeMillis();
        List<PlayerTrafficSample> list = new ArrayList<PlayerTrafficSample>();
        for (PlayerTrafficRecord record : BY_PLAYER.values()) {
            // Bytes sent since binding. For example, a counter at 1,500,000 with joinBytes 500,000
            // gives 1,000,000.
            long totalAppended = Math.max(0L, record.counter.totalBytes.get() - record.joinBytes);
            // Held to at least 1 ms, so a record bound in this same millisecond does not cause a
            // division by zero.
            long elapsedMs = Math.max(1L, now - record.joinTime);
            // For example, 1,000,000 bytes over 20,000 ms gives 50,000 B/s.
            double averageBytesPerSecond = totalAppended * 1000.0 / elapsedMs;
            String endpoint = tracker == null ? null : tracker.addressOf(record.playerId);
            list.add(new PlayerTrafficSample(
                    record.playerName,
                    endpoint,
                    record.counter.currentBytesPerSecond,
                    averageBytesPerSecond,
                    totalAppended));
        }
        Collections.sort(list, new Comparator<PlayerTrafficSample>() {
            @Override
            public int compare(PlayerTrafficSample a, PlayerTrafficSample b) {
                // Null names compare as an empty string, so they sort first; String.compareTo
                // makes the order case-sensitive.
                String an = a.playerName == null ? "" : a.playerName;
                String bn = b.playerName == null ? "" : b.playerName;
                return an.compareTo(bn);
            }
        });
        return list;
    }

    /** 逐玩家流量采样：当前速率与平均速率均为每秒字节数； {@code endpointId} 可能为 null（未登记）。 */
    public static final class PlayerTrafficSample {
        private final String playerName;
        private final String endpointId;
        private final double currentBytesPerSecond;
        private final double averageBytesPerSecond;
        private final long totalBytes;

        PlayerTrafficSample(
                String playerName,
                String endpointId,
                double currentBytesPerSecond,
                double averageBytesPerSecond,
                long totalBytes) {
            this.playerName = playerName;
            this.endpointId = endpointId;
            this.currentBytesPerSecond = currentBytesPerSecond;
            this.averageBytesPerSecond = averageBytesPerSecond;
            this.totalBytes = totalBytes;
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getEndpointId() {
            return endpointId;
        }

        public double getCurrentBytesPerSecond() {
            return currentBytesPerSecond;
        }

        public double getAverageBytesPerSecond() {
            return averageBytesPerSecond;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }

    // --- 内部 ---------------------------------------------------------

    private static void sampleAll() {
        // One timestamp is shared by every counter sampled in this tick.
        long now = System.currentTimeMillis();
        // ConcurrentHashMap iteration is weakly consistent, so a counter installed or removed
        // during the loop may or may not be sampled in this tick.
        for (ChannelTrafficCounter c : BY_CHANNEL.values()) {
            c.sample(now);
        }
    }

    /**
     * 通过反射沿 {@code ServerPlayer.connection -> ServerGamePacketListenerImpl.connection -> Connection.channel}
     * 取最终 Channel。任一层为 null 时返回 null。
     */
    private static Channel resolveChannel(ServerPlayer player) {
        // Three reflective reads follow the chain; a null at either of the first two hops stops
        // the walk early.
        Object netHandler = ReflectionCache.getFieldValue(player, ServerPlayer.class, "connection");
        if (netHandler == null) {
            return null;
        }
        Object networkManager = ReflectionCache.getFieldValue(netHandler, ServerGamePacketListenerImpl.class, "connection");
        if (networkManager == null) {
            return null;
        }
        return (Channel) ReflectionCache.getFieldValue(networkManager, Connection.class, "channel");
    }

    /** 计数器：累计字节数 + 指数平滑的当前速率。 */
    static final class ChannelTrafficCounter {
        /**
         * Netty threads write it through add, while the sampler and snapshot threads read it;
         * AtomicLong keeps concurrent additions from being lost.
         */
        private final AtomicLong totalBytes = new AtomicLong();
        /** 上一次采样时间戳。 */
        private volatile long lastSampleTime = System.currentTimeMillis();
        /** 上一次采样时 totalBytes 值。 */
        private volatile long lastSampleBytes = 0L;
        /** EWMA 当前速率 (字节/秒)。 */
        private volatile double currentBytesPerSecond = 0.0;

        void add(long bytes) {
            // Zero and negative sizes are ignored, so the total never decreases.
            if (bytes > 0) {
                totalBytes.addAndGet(bytes);
            }
        }

        /** 每秒调用一次，用累计量差值/时间更新 EWMA 速率。 */
        void sample(long now) {
            long cur = totalBytes.get();
            // The first sample measures from the moment the counter was created, since
            // lastSampleTime is set then.
            long dt = now - lastSampleTime;
            long delta = cur - lastSampleBytes;
            lastSampleTime = now;
            lastSampleBytes = cur;
            // A dt of zero or less gives an instant rate of 0 rather than a division by zero.
            double instant = dt > 0 ? (delta * 1000.0 / dt) : 0.0;
            // For example, a previous rate of 1000 B/s and an instant rate of 2000 give 0.3×2000 +
            // 0.7×1000 = 1300 B/s. A connection that stops sending keeps 70% of its rate at each
            // tick.
            currentBytesPerSecond = CURRENT_RATE_ALPHA * instant
                    + (1.0 - CURRENT_RATE_ALPHA) * currentBytesPerSecond;
        }
    }

    /** playerId 与其 Channel 计数器、绑定起始时间的关联。 */
    static final class PlayerTrafficRecord {
        final String playerId;
        final String playerName;
        final ChannelTrafficCounter counter;
        /** 玩家记录起始时间（ms）。 */
        final long joinTime;
        /** 玩家记录起始时连接字节累计值，用于计算玩家平均速率。 */
        final long joinBytes;

        PlayerTrafficRecord(String playerId, String playerName, ChannelTrafficCounter counter,
                            long joinTime, long joinBytes) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.counter = counter;
            this.joinTime = joinTime;
            this.joinBytes = joinBytes;
        }
    }

    /** 出站字节计数 handler；连接断开时回收计数器。 */
    static final class OutboundTrafficHandler extends ChannelDuplexHandler {
        private final ChannelTrafficCounter counter;

        OutboundTrafficHandler(ChannelTrafficCounter counter) {
            this.counter = counter;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof ByteBuf) {
                // The size is read before passing the message on, because after super.write the
                // buffer belongs to later handlers and may already be released. Other message
                // types pass through uncounted.
                counter.add(((ByteBuf) msg).readableBytes());
            } else if (msg instanceof FileRegion) {
                counter.add(((FileRegion) msg).count());
            }
            super.write(ctx, msg, promise);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Removes only the channel's counter; the player record stays until unbindPlayer is
            // called.
            onChannelClosed(ctx.channel());
            super.channelInactive(ctx);
        }
    }
}
