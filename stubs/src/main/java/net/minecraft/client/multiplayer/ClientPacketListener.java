// Stand-in for Minecraft (stubs/): the client side of the game connection.
package net.minecraft.client.multiplayer;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Handles both the login reply and game packets by integer id; Minecraft uses a separate handshake
 * listener before login and typed packets after it.
 */
public class ClientPacketListener implements Connection.PacketListener {

    private final Minecraft minecraft;
    private final Connection connection;
    private final Consumer<String> failedBeforeLogin;
    private volatile boolean loggedIn;

    public ClientPacketListener(Minecraft minecraft, Connection connection, Consumer<String> failedBeforeLogin) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.failedBeforeLogin = failedBeforeLogin;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void handlePacket(int id, ByteBuf body) {
        switch (id) {
            case Connection.LOGIN_OK -> {
                loggedIn = true;
                Entity player = new Entity(UUID.fromString(Connection.readUtf(body)), minecraft.getUsername());
                minecraft.execute(() -> minecraft.joinWorld(connection, player));
            }
            case Connection.CUSTOM_PAYLOAD -> {
                ResourceLocation type = ResourceLocation.parse(Connection.readUtf(body));
                NetworkRegistry.handle(type, new FriendlyByteBuf(body),
                        task -> CompletableFuture.runAsync(task, minecraft), false);
            }
            case Connection.SYSTEM_MESSAGE -> {
                String message = Connection.readUtf(body);
                minecraft.execute(() -> minecraft.addChatMessage(message));
            }
            default -> {
                // WORLD_DATA: the stand-in draws no world.
            }
        }
    }

    @Override
    public void onDisconnect(String reason) {
        if (loggedIn) {
            minecraft.execute(() -> minecraft.leaveWorld(connection, reason));
        } else {
            failedBeforeLogin.accept(reason);
        }
    }
}
