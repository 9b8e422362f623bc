/*
 * At login, moves the endpoint ID captured during connection from ForgeConnectionTracker into a
 * pending field. On the next player tick it sends that ID to the server as an
 * EndpointReportMessage, so the report goes out once the player is in the world. The pending field
 * is the only state, and it is cleared before sending, so each cached ID is sent at most once. A
 * send that throws is logged and not retried.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectionTracker;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Forge 客户端网络处理器
 *
 * 玩家成功连入后自动向服务端上报实际连入的入口标识。
 * 在 ClientPlayerNetworkEvent.LoggingIn 中先缓存 endpointId，
 * 待 PlayerTickEvent 表明已进入世界后再发送。
 */
public final class ForgeClientNetworkHandler {

    /** 待上报的 endpointId（客户端连接成功时写入，进入世界后上报并清空）。 */
    private volatile String pendingEndpointId;

    @SubscribeEvent
    public void onClientConnected(ClientPlayerNetworkEvent.LoggingIn event) {
        ForgeLogUtils.info("[MultiRoute][DEBUG] ClientPlayerNetworkEvent.LoggingIn 触发");
        // 消费前导捕获获得的实际连入入口 ID（未捕获则为 null）
        String endpointId = ForgeConnectionTracker.consumeEndpointId();
        ForgeConnectionTracker.reset();
        ForgeLogUtils.info("[MultiRoute][DEBUG] consumeEndpointId 返回 endpointId={}", endpointId);
        // Blank or whitespace-only IDs leave pendingEndpointId as it was, so this login caches
        // nothing new.
        if (endpointId == null || endpointId.trim().isEmpty()) {
            ForgeLogUtils.info("[MultiRoute][DEBUG] endpointId 为空，跳过上报");
            return;
        }
        // 缓存待 PlayerTickEvent（玩家已进入世界）再上报
        pendingEndpointId = endpointId;
        ForgeLogUtils.info("[MultiRoute][DEBUG] 已缓存待上报 endpointId={}，等待玩家进入世界后发送", endpointId);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // 有待上报则本 tick 玩家已在世界中，可 sendToServer
        String endpointId = pendingEndpointId;
        if (endpointId == null || endpointId.trim().isEmpty()) {
            return;
        }
        pendingEndpointId = null;
        try {
            ForgeLogUtils.info("[MultiRoute][DEBUG] 玩家已进入世界，发送上报 endpointId={}", endpointId);
            MultiRouteNetwork.sendToServer(new EndpointReportMessage(endpointId));
            ForgeLogUtils.info("[MultiRoute][DEBUG] sendToServer 调用完成（已入队） endpointId={}", endpointId);
        } catch (Throwable t) {
            ForgeLogUtils.error("[MultiRoute][DEBUG] sendToServer 抛异常", t);
            return;
        }
        ForgeLogUtils.info("[MultiRoute] 已上报实际连入入口: {}", endpointId);
    }
}
