// Stand-in for NeoForge (stubs/): the context of a payload a player sent to the server.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class ServerPayloadContext implements IPayloadContext {

    private final ServerPlayer player;

    public ServerPayloadContext(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, player.getServer());
    }
}
