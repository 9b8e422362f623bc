/*
 * Server handler that answers a traffic request with a TrafficSnapshotMessage built from
 * ServerTrafficMonitor.snapshotPlayers(). It makes one entry per sample, copying player name,
 * endpoint id, current and average bytes per second and total bytes, in that order. The returned
 * message is sent back to the requester.
 */
package com.ixrevik.multiroute.forge.core.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 服务端：收到客户端的流量请求 → 读取 {@link ServerTrafficMonitor} 快照并作为响应回传。
 */
public final class TrafficRequestHandler implements IMessageHandler<TrafficRequestMessage, IMessage> {

    @Override
    public IMessage onMessage(TrafficRequestMessage message, MessageContext ctx) {
        // A request with no context, server handler or player gets no reply; the request's own
        // fields are never read.
        EntityPlayerMP player = (ctx != null && ctx.getServerHandler() != null)
            ? ctx.getServerHandler().field_147369_b : null;
        if (player == null) {
            return null;
        }
        List<ServerTrafficMonitor.PlayerTrafficSample> samples =
            ServerTrafficMonitor.snapshotPlayers();
        List<TrafficSnapshotMessage.Entry> entries =
            new ArrayList<TrafficSnapshotMessage.Entry>();
        // An empty sample list still yields a reply, with no entries.
        for (ServerTrafficMonitor.PlayerTrafficSample sample : samples) {
            entries.add(new TrafficSnapshotMessage.Entry(
                sample.getPlayerName(),
                sample.getEndpointId(),
                sample.getCurrentBytesPerSecond(),
                sample.getAverageBytesPerSecond(),
                sample.getTotalBytes()));
        }
        return new TrafficSnapshotMessage(entries);
    }
}
