/*
 * A custom payload that carries one boolean to turn the traffic overlay on or off. STREAM_CODEC
 * goes through encode and decode, which write and read that boolean.
 */
package com.ixrevik.multiroute.forge.core.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 流量提示开关消息：携带一个是否启用的布尔值。
 */
public final class TrafficOverlayToggleMessage implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrafficOverlayToggleMessage> TYPE = new CustomPacketPayload.Type<TrafficOverlayToggleMessage>(ResourceLocation.fromNamespaceAndPath("multiroute", "overlay_toggle"));
    /**
     * ofMember takes its encoder as (message, buffer), so the lambda puts the message first.
     * decode must read exactly what encode writes, or the fields shift.
     */
    public static final StreamCodec<FriendlyByteBuf, TrafficOverlayToggleMessage> STREAM_CODEC = StreamCodec.ofMember((msg, buf) -> encode(msg, buf), (buf) -> decode(buf));

    private final boolean enable;

    public TrafficOverlayToggleMessage(boolean enable) {
        this.enable = enable;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public boolean isEnable() {
        return enable;
    }

    public static void encode(TrafficOverlayToggleMessage msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enable);
    }

    public static TrafficOverlayToggleMessage decode(FriendlyByteBuf buf) {
        return new TrafficOverlayToggleMessage(buf.readBoolean());
    }
}
