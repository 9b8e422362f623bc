// Stand-in for Minecraft (stubs/): the server side of a logged-in player's connection.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements Connection.PacketListener {

    private final MinecraftServer server;
    public final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    @Override
    public void handlePacket(int id, ByteBuf body) {
        // Only custom payloads and command lines are handled here, and any other packet id is
        // dropped; the real listener handles every serverbound game packet.
        if (id == Connection.CUSTOM_PAYLOAD) {
            ResourceLocation type = ResourceLocation.parse(Connection.readUtf(body));
            NetworkRegistry.handle(type, new FriendlyByteBuf(body), new ServerPayloadContext(player), true);
        } else if (id == Connection.COMMAND) {
            String line = Connection.readUtf(body);
            server.execute(() -> server.runCommand(line, player.createCommandSourceStack()));
        }
    }

    @Override
    public void onDisconnect(String reason) {
        server.execute(() -> server.removePlayer(player, reason));
    }
}
