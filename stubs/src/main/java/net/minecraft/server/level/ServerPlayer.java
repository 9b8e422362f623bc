// Stand-in for Minecraft (stubs/): a player logged in to the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {

    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        connection.connection.sendString(Connection.SYSTEM_MESSAGE, message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        // Only the player, a permission level and the message sink go in; Minecraft's stack also
        // carries position, rotation and level.
        return new CommandSourceStack(this, server.getProfilePermissions(getName().getString()),
                this::sendSystemMessage);
    }
}
