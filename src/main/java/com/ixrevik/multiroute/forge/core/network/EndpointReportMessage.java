/*
 * Defines the client-to-server payload that carries one endpoint ID string. STREAM_CODEC routes
 * serialization through encode and decode, which use MultiRouteNetwork's length-prefixed UTF-8
 * string helpers. MultiRouteNetwork registers TYPE with a play-to-server handler that assigns the
 * sending player to that endpoint.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 入口上报消息（客户端 -> 服务端）
 * 客户端在进入世界后上报实际连入的入口标识，服务端据此将该玩家归入对应入口的活跃玩家统计。
 * 载荷为单一入口字符串 ID。
 */
public final class EndpointReportMessage implements CustomPacketPayload {

    /**
     * Channel ID under the multiroute namespace; client and server must register the same ID for
     * the payload to be recognized.
     */
    public static final Type<EndpointReportMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("multiroute", "endpoint_report"));

    public static final StreamCodec<FriendlyByteBuf, EndpointReportMessage> STREAM_CODEC =
            StreamCodec.ofMember(EndpointReportMessage::encode, EndpointReportMessage::decode);

    private final String endpointId;

    public EndpointReportMessage(String endpointId) {
        this.endpointId = endpointId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 获取实际连入入口 ID。
     */
    public String getEndpointId() {
        return endpointId;
    }

    /**
     * 将消息写入字节缓冲。
     */
    public static void encode(EndpointReportMessage msg, FriendlyByteBuf buf) {
        ForgeLogUtils.info("[MultiRoute][DEBUG] EndpointReportMessage.encode 编码 endpointId={}", msg.endpointId);
        // A null ID is written as length 0, so it decodes as an empty string, which the server
        // handler then ignores.
        MultiRouteNetwork.writeString(buf, msg.endpointId);
    }

    /**
     * 从字节缓冲构造消息。
     */
    public static EndpointReportMessage decode(FriendlyByteBuf buf) {
        String endpointId = MultiRouteNetwork.readString(buf);
        ForgeLogUtils.info("[MultiRoute][DEBUG] EndpointReportMessage.decode 解码 endpointId={}", endpointId);
        return new EndpointReportMessage(endpointId);
    }
}
