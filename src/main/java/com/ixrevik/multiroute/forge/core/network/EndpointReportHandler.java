/*
 * Server-side handler for an endpoint report. It checks the message, the context and the endpoint
 * id, gets the sending player through the server handler, and calls assign(endpointId, playerId)
 * on the tracker held by PreEntryRuntime. It then logs the count for that endpoint. Every exit, a
 * caught Throwable included, returns null, so no reply goes back and a bad report is dropped after
 * a log line.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 客户端 → 服务端：入口归属上报。
 *
 * 本处理器在服务端接收客户端上报的入口标识后，取出发送者对应的 {@code EntityPlayerMP}，
 * 按玩家 UUID 写入 {@link ActivePlayerTracker}。
 */
public final class EndpointReportHandler implements IMessageHandler<EndpointReportMessage, IMessage> {

    @Override
    public IMessage onMessage(EndpointReportMessage message, MessageContext ctx) {
        // 诊断：输出消息与 context 形态
        try {
            // Checks run in order and each failure logs and returns, so each later step can rely
            // on the values checked before it being non-null.
            if (message == null) {
                ForgeLogUtils.warn("[MultiRoute][DEBUG] EndpointReportHandler \u6536\u5230 message=null");
                return null;
            }
            ForgeLogUtils.info("[MultiRoute][DEBUG] EndpointReportHandler.onMessage \u88ab\u8c03\u7528 endpointId={}",
                message.getEndpointId());
            if (ctx == null) {
                ForgeLogUtils.warn("[MultiRoute][DEBUG] EndpointReportHandler \u6536\u5230 context=null");
                return null;
            }
            String endpointId = message.getEndpointId();
            // An id of only whitespace counts as empty, e.g. "  " is dropped; a valid id is stored
            // as received, without trimming.
            if (endpointId == null || endpointId.trim().isEmpty()) {
                ForgeLogUtils.warn("[MultiRoute] \u6536\u5230\u7a7a\u5165\u53e3 ID \u7684\u4e0a\u62a5\uff0c\u5ffd\u7565");
                return null;
            }
            NetHandlerPlayServer handler = ctx.getServerHandler();
            ForgeLogUtils.info("[MultiRoute][DEBUG] getServerHandler \u8fd4\u56de serverHandler={}", handler);
            if (handler == null) {
                ForgeLogUtils.warn("[MultiRoute] \u6536\u5230\u5165\u53e3\u4e0a\u62a5\u4f46\u670d\u52a1\u7aef\u5904\u7406\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u5ffd\u7565");
                return null;
            }
            EntityPlayerMP player = handler.field_147369_b;
            ForgeLogUtils.info("[MultiRoute][DEBUG] resolvePlayer \u8fd4\u56de player={}", player);
            if (player == null) {
                ForgeLogUtils.warn("[MultiRoute] \u6536\u5230\u5165\u53e3\u4e0a\u62a5\u4f46\u65e0\u6cd5\u89e3\u6790\u73a9\u5bb6\uff0c\u5ffd\u7565");
                return null;
            }
            // The tracker key is the string form of func_110124_au() on the player.
            String playerId = player.func_110124_au().toString();
            // The tracker is read from PreEntryRuntime's static state; when it is null the report
            // is dropped, not kept for later.
            ActivePlayerTracker tracker = PreEntryRuntime.getPlayerTracker();
            ForgeLogUtils.info("[MultiRoute][DEBUG] playerId={} tracker={}", playerId, tracker);
            if (tracker == null) {
                ForgeLogUtils.warn("[MultiRoute] \u6536\u5230\u5165\u53e3\u4e0a\u62a5\u4f46\u6d3b\u8dc3\u73a9\u5bb6\u7edf\u8ba1\u5668\u672a\u521d\u59cb\u5316");
                return null;
            }
            // assign comes before count, so the logged count already includes this player.
            tracker.assign(endpointId, playerId);
            ForgeLogUtils.info("[MultiRoute] \u73a9\u5bb6 {} \u5df2\u5f52\u5165\u5165\u53e3 {}\uff08\u6d3b\u8dc3 {}\uff09",
                playerId, endpointId, tracker.count(endpointId));
            return null;
        } catch (Throwable t) {
            ForgeLogUtils.error("[MultiRoute][DEBUG] onMessage \u5904\u7406\u5f02\u5e38", t);
            return null;
        }
    }
}
