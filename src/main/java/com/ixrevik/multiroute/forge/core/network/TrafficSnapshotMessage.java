/*
 * Carries a list of per-player traffic entries as a custom payload. encode writes an int count,
 * then for each entry two strings, two doubles and a long, in that order. decode checks the count
 * against the bytes left before reading the entries back in the same order. The constructor copies
 * the given list and getEntries returns a read-only view, so later changes to the caller's list do
 * not alter the message.
 */
package com.ixrevik.multiroute.forge.core.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 流量快照消息。
 *
 * 字节编解码为 int 条数 + N 条 {@code (playerName, endpointId,
 * double currentBps, double averageBps, long totalBytes)}。
 */
public final class TrafficSnapshotMessage implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrafficSnapshotMessage> TYPE = new CustomPacketPayload.Type<TrafficSnapshotMessage>(ResourceLocation.fromNamespaceAndPath("multiroute", "traffic_snapshot"));
    public static final StreamCodec<FriendlyByteBuf, TrafficSnapshotMessage> STREAM_CODEC = StreamCodec.ofMember((msg, buf) -> encode(msg, buf), (buf) -> decode(buf));

    private final List<Entry> entries;

    public TrafficSnapshotMessage(List<Entry> entries) {
        // A null argument becomes an empty list, so encode writes a count of 0 instead of failing.
        this.entries = entries == null ? new ArrayList<Entry>() : new ArrayList<Entry>(entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public List<Entry> getEntries() {
        // A view over the internal copy: callers can read entries but cannot add or remove them.
        return Collections.unmodifiableList(entries);
    }

    public static void encode(TrafficSnapshotMessage msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entries.size());
        for (Entry e : msg.entries) {
            // The field order here must match decode exactly; both sides use the MultiRouteNetwork
            // string helpers.
            MultiRouteNetwork.writeString(buf, e.playerName);
            MultiRouteNetwork.writeString(buf, e.endpointId);
            buf.writeDouble(e.currentBytesPerSecond);
            buf.writeDouble(e.averageBytesPerSecond);
            buf.writeLong(e.totalBytes);
        }
    }

    public static TrafficSnapshotMessage decode(FriendlyByteBuf buf) {
        int count = buf.readInt();
        // 每条至少包含 2 个 double 与 1 个 long（共 24 字节），条数不可能超过剩余字节所能容纳的数量。
        if (count < 0 || count > buf.readableBytes() / 24) {
            // A negative count is rejected here along with counts too large for the remaining
            // bytes.
            throw new DecoderException("Invalid traffic snapshot entry count: " + count);
        }
        // The list is sized only after the check above. With 100 readable bytes left, 100 / 24 =
        // 4, so a count of 5 is rejected before allocation.
        List<Entry> result = new ArrayList<Entry>(count);
        for (int i = 0; i < count; i++) {
            // Reads follow the write order in encode; a buffer that runs short partway through
            // fails with Netty's IndexOutOfBoundsException.
            String playerName = MultiRouteNetwork.readString(buf);
            String endpointId = MultiRouteNetwork.readString(buf);
            double current = buf.readDouble();
            double average = buf.readDouble();
            long total = buf.readLong();
            result.add(new Entry(playerName, endpointId, current, average, total));
        }
        return new TrafficSnapshotMessage(result);
    }

    /** 单玩家流量快照：当前速率与平均速率均为每秒字节数。 */
    public static final class Entry {
        private final String playerName;
        private final String endpointId;
        private final double currentBytesPerSecond;
        private final double averageBytesPerSecond;
        private final long totalBytes;

        public Entry(String playerName, String endpointId, double currentBytesPerSecond, double averageBytesPerSecond, long totalBytes) {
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
}
