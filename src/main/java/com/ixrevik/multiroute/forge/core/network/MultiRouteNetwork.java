/*
 * Registers five custom payloads with NeoForge and holds their handlers, along with send helpers
 * and the string encoding used by the payload codecs. Each handler defers its work with
 * enqueueWork. On the server, an endpoint report becomes an ActivePlayerTracker assignment, and a
 * traffic request is answered with a snapshot built from ServerTrafficMonitor. On the client, the
 * handlers update TrafficOverlay or open the traffic panel. register must run with a registrar
 * before these payloads are used, and the registered flag turns repeat calls into no-ops.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;
import com.ixrevik.multiroute.forge.client.screen.ForgeTrafficPanelScreen;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 多入口网络通道管理
 *
 * 注册双向消息通道：
 * - EndpointReportMessage: 客户端 -> 服务端（入口上报）
 * - TrafficSnapshotMessage: 服务端 -> 客户端（流量快照推送）
 * - TrafficRequestMessage: 客户端 -> 服务端（数据请求）
 * - TrafficOverlayToggleMessage: 服务端 -> 客户端（服务端命令控制显示）
 * - TrafficPanelOpenMessage: 服务端 -> 客户端（服务端命令打开面板）
 *
 * 使用 NeoForge 的 PayloadRegistrar 注册方式。
 */
public final class MultiRouteNetwork {

    /**
     * Set only after all five registrations return, and written inside the synchronized register.
     */
    private static volatile boolean registered = false;

    private MultiRouteNetwork() {
    }

    /**
     * 注册网络通道
     * @param registrar NeoForge 提供的 PayloadRegistrar
     */
    public static synchronized void register(PayloadRegistrar registrar) {
        if (registered) {
            ForgeLogUtils.info("[MultiRoute][DEBUG] 网络通道已注册（跳过）");
            return;
        }
        ForgeLogUtils.info("[MultiRoute][DEBUG] 开始注册网络通道");

        registrar.playToServer(
                EndpointReportMessage.TYPE,
                EndpointReportMessage.STREAM_CODEC,
                MultiRouteNetwork::handleEndpointReport
        );

        registrar.playToClient(
                TrafficSnapshotMessage.TYPE,
                TrafficSnapshotMessage.STREAM_CODEC,
                MultiRouteNetwork::handleTrafficSnapshot
        );

        registrar.playToServer(
                TrafficRequestMessage.TYPE,
                TrafficRequestMessage.STREAM_CODEC,
                MultiRouteNetwork::handleTrafficRequest
        );

        registrar.playToClient(
                TrafficOverlayToggleMessage.TYPE,
                TrafficOverlayToggleMessage.STREAM_CODEC,
                MultiRouteNetwork::handleOverlayToggle
        );

        registrar.playToClient(
                TrafficPanelOpenMessage.TYPE,
                TrafficPanelOpenMessage.STREAM_CODEC,
                MultiRouteNetwork::handlePanelOpen
        );

        registered = true;
        ForgeLogUtils.info("[MultiRoute][DEBUG] 网络通道注册完成（NeoForge Payload API）");
    }

    /**
     * 空方法；网络通道由带 PayloadRegistrar 参数的 register 方法注册。
     */
    public static void register() {
    }

    public static <MSG> void sendToServer(MSG message) {
        // With no Minecraft instance or no active connection, the message is dropped with a
        // warning instead of being handed to PacketDistributor.
        if (ForgeMinecraftInstance.get() == null || ForgeMinecraftInstance.get().getConnection() == null) {
            ForgeLogUtils.warn("[MultiRoute] 尝试发送数据包时未连接到服务器，忽略发送");
            return;
        }
        // The cast means callers must pass a CustomPacketPayload; any other type fails here with
        // ClassCastException.
        PacketDistributor.sendToServer((CustomPacketPayload) message);
    }

    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, (CustomPacketPayload) message);
    }

    public static <MSG> void sendToAll(MSG message) {
        PacketDistributor.sendToAllPlayers((CustomPacketPayload) message);
    }

    private static void handleEndpointReport(EndpointReportMessage message, IPayloadContext ctx) {
        // The whole body runs as queued work inside a catch-all, so a bad report is logged rather
        // than propagated.
        ctx.enqueueWork(() -> {
            try {
                if (message == null) {
                    ForgeLogUtils.warn("[MultiRoute][DEBUG] EndpointReport 收到 message=null");
                    return;
                }
                ForgeLogUtils.info("[MultiRoute][DEBUG] handleEndpointReport 被调用 endpointId={}", message.getEndpointId());
                String endpointId = message.getEndpointId();
                if (endpointId == null || endpointId.trim().isEmpty()) {
                    ForgeLogUtils.warn("[MultiRoute] 收到空入口 ID 的上报，忽略");
                    return;
                }
                // The cast relies on a server-side context, which matches this handler's
                // playToServer registration.
                ServerPlayer player = ((ServerPayloadContext) ctx).player();
                ForgeLogUtils.info("[MultiRoute][DEBUG] player={}", player);
                if (player == null) {
                    ForgeLogUtils.warn("[MultiRoute] 收到入口上报但无法解析玩家，忽略");
                    return;
                }
                String playerId = player.getUUID().toString();
                ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
                ForgeLogUtils.info("[MultiRoute][DEBUG] playerId={} tracker={}", playerId, tracker);
                if (tracker == null) {
                    ForgeLogUtils.warn("[MultiRoute] 收到入口上报但活跃玩家统计器未初始化");
                    return;
                }
                // The player is identified by the UUID string, and count(endpointId) afterwards is
                // only used for logging.
                tracker.assign(endpointId, playerId);
                ForgeLogUtils.info("[MultiRoute] 玩家 {} 已归入入口 {}（活跃 {}）", playerId, endpointId, tracker.count(endpointId));
            } catch (Throwable t) {
                ForgeLogUtils.error("[MultiRoute][DEBUG] handleEndpointReport 处理异常", t);
            }
        });
    }

    private static void handleTrafficSnapshot(TrafficSnapshotMessage message, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (message == null) {
                return;
            }
            // Null messages are dropped; otherwise the decoded entries go straight to
            // TrafficOverlay.
            TrafficOverlay.setEntries(message.getEntries());
        });
    }

    private static void handleTrafficRequest(TrafficRequestMessage message, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ((ServerPayloadContext) ctx).player();
            // The reply holds every player's traffic, so like /multiroute it needs level 2.
            if (player == null || !player.createCommandSourceStack().hasPermission(2)) {
                return;
            }

            List<ServerTrafficMonitor.PlayerTrafficSample> samples = ServerTrafficMonitor.snapshotPlayers();
            List<TrafficSnapshotMessage.Entry> entries = new ArrayList<TrafficSnapshotMessage.Entry>();
            // Each monitor sample maps to one entry, in the monitor's order; an empty sample list
            // still sends an empty snapshot.
            for (ServerTrafficMonitor.PlayerTrafficSample sample : samples) {
                entries.add(new TrafficSnapshotMessage.Entry(
                        sample.getPlayerName(),
                        sample.getEndpointId(),
                        sample.getCurrentBytesPerSecond(),
                        sample.getAverageBytesPerSecond(),
                        sample.getTotalBytes()
                ));
            }

            // The reply goes only to the requesting player.
            sendToPlayer(new TrafficSnapshotMessage(entries), player);
        });
    }

    private static void handleOverlayToggle(TrafficOverlayToggleMessage message, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (message == null) {
                return;
            }
            TrafficOverlay.setEnabled(message.isEnable());
        });
    }

    private static void handlePanelOpen(TrafficPanelOpenMessage message, IPayloadContext ctx) {
        // No message fields are read; receiving the payload is enough to open a new panel screen.
        ctx.enqueueWork(() -> ForgeMinecraftInstance.displayScreen(new ForgeTrafficPanelScreen()));
    }

    public static void writeString(FriendlyByteBuf buf, String value) {
        // The format is a 4-byte length followed by raw UTF-8 bytes; for example, "hi" is written
        // as length 2 plus two bytes, six bytes in all. Null is written as length 0, so it reads
        // back as an empty string, not null.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readString(FriendlyByteBuf buf) {
        int length = buf.readInt();
        // Negative lengths and lengths past the remaining bytes are rejected before allocating;
        // for example, a length of 1000 with 10 bytes left throws instead of allocating and
        // reading past the data.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("字符串长度非法: " + length + "，剩余可读字节: " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
