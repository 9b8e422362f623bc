/*
 * A payload with no fields, identified only by its panel_open type. Its codec writes nothing and
 * decodes by building a fresh instance.
 */
package com.ixrevik.multiroute.forge.core.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to open the traffic panel; carries no payload.
 */
public final class TrafficPanelOpenMessage implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrafficPanelOpenMessage> TYPE = new CustomPacketPayload.Type<TrafficPanelOpenMessage>(ResourceLocation.fromNamespaceAndPath("multiroute", "panel_open"));
    /**
     * The empty encoder leaves the packet body at zero bytes; the request is carried only by its
     * type id.
     */
    public static final StreamCodec<FriendlyByteBuf, TrafficPanelOpenMessage> STREAM_CODEC = StreamCodec.of((buf, msg) -> {
    }, (buf) -> new TrafficPanelOpenMessage());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
