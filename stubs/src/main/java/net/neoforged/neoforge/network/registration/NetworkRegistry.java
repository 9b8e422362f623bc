// Stand-in for NeoForge (stubs/): registered payload types, their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {

    private record Registration(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
                                boolean toServer) {
    }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, boolean toServer) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, handler, toServer)) != null) {
            throw new IllegalStateException("Payload type registered twice: " + type.id());
        }
    }

    public static boolean isRegistered(ResourceLocation id) {
        return PAYLOADS.containsKey(id);
    }

    /** The payload's bytes as its own codec writes them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static FriendlyByteBuf encode(CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered payload type: " + payload.type().id());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) registration.codec()).encode(buf, payload);
        return buf;
    }

    /**
     * Decodes a received payload and hands it to its handler. A payload sent the wrong way, or of
     * an unknown type, is refused.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(ResourceLocation id, FriendlyByteBuf buf, IPayloadContext context, boolean onServer) {
        Registration registration = PAYLOADS.get(id);
        // Each type is registered for one direction only, so a payload that arrives on the other
        // side is refused here; the real registry also supports types registered for both
        // directions.
        if (registration == null || registration.toServer() != onServer) {
            throw new IllegalStateException("Payload " + id + " is not accepted on the " + (onServer ? "server" : "client"));
        }
        Object payload = registration.codec().decode(buf);
        ((IPayloadHandler) registration.handler()).handle((CustomPacketPayload) payload, context);
    }
}
