// Stand-in for Minecraft (stubs/): one game connection, client or server side, over Netty frames.
// The stand-in's own small protocol: each frame is a packet id byte and its body.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection extends SimpleChannelInboundHandler<ByteBuf> {

    /** Client to server: the player name. */
    public static final int LOGIN = 0;
    /** Server to client: the player's UUID. */
    public static final int LOGIN_OK = 1;
    /** Both ways: the payload type id, then the payload as its codec writes it. */
    public static final int CUSTOM_PAYLOAD = 2;
    /** Client to server: a command line. */
    public static final int COMMAND = 3;
    /** Server to client: a message text. */
    public static final int SYSTEM_MESSAGE = 4;
    /** Server to client, every tick: the game time and the online players. */
    public static final int WORLD_DATA = 5;
    /** Server to client: the reason, before the server closes the connection. */
    public static final int DISCONNECT = 6;

    /** Handles the packets of one side; the body's reader index is past the packet id. */
    public interface PacketListener {
        void handlePacket(int id, ByteBuf body);

        void onDisconnect(String reason);
    }

    private static final int MAX_FRAME = 1 << 21;

    public Channel channel;
    private volatile PacketListener listener;
    private volatile String disconnectReason;

    public Connection(PacketListener listener) {
        this.listener = listener;
    }

    /** The frames both sides use: "splitter" and "prepender" around the packet handling. */
    public static void configureSerialization(ChannelPipeline pipeline, Connection connection) {
        pipeline.addLast("splitter", new LengthFieldBasedFrameDecoder(MAX_FRAME, 0, 4, 0, 4))
                .addLast("prepender", new LengthFieldPrepender(4))
                .addLast("packet_handler", connection);
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
        int id = frame.readUnsignedByte();
        if (id == DISCONNECT) {
            disconnectReason = readUtf(frame);
            ctx.close();
            return;
        }
        listener.handlePacket(id, frame);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        listener.onDisconnect(disconnectReason == null ? "Connection closed" : disconnectReason);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (disconnectReason == null) {
            disconnectReason = "Internal exception: " + cause;
        }
        ctx.close();
    }

    public boolean isConnected() {
        return channel != null && channel.isActive();
    }

    public ChannelFuture send(int id, ByteBuf body) {
        ByteBuf frame = channel.alloc().buffer(1 + body.readableBytes());
        frame.writeByte(id);
        frame.writeBytes(body);
        body.release();
        return channel.writeAndFlush(frame);
    }

    public ChannelFuture sendString(int id, String text) {
        ByteBuf body = channel.alloc().buffer();
        writeUtf(body, text);
        return send(id, body);
    }

    public void sendPayload(CustomPacketPayload payload) {
        ByteBuf body = channel.alloc().buffer();
        writeUtf(body, payload.type().id().toString());
        ByteBuf data = NetworkRegistry.encode(payload).unwrap();
        body.writeBytes(data);
        data.release();
        send(CUSTOM_PAYLOAD, body);
    }

    /** Sends the reason, then closes once it is written. */
    public void disconnect(String reason) {
        disconnectReason = reason;
        if (isConnected()) {
            sendString(DISCONNECT, reason).addListener(future -> channel.close());
        }
    }

    public static void writeUtf(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf) {
        int length = buf.readInt();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Bad string length " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
