/*
 * An empty payload that requests a traffic snapshot and is identified only by its traffic_request
 * type. The codec writes no bytes and returns a new instance on decode.
 */
package com.ixrevik.multiroute.forge.core.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 请求一次流量快照的消息（无负载）。
 */
public final class TrafficRequestMessage implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrafficRequestMessage> TYPE = new CustomPacketPayload.Type<TrafficRequestMessage>(ResourceLocation.fromNamespaceAndPath("multiroute", "traffic_request"));
    /**
     * Unlike ofMember, StreamCodec.of takes its encoder as (buffer, message); here the encoder
     * ignores both arguments.
     */
    public static final StreamCodec<FriendlyByteBuf, TrafficRequestMessage> STREAM_CODEC = StreamCodec.of((buf, msg) -> {
    }, (buf) -> new TrafficRequestMessage());

    public TrafficRequestMessage() {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
