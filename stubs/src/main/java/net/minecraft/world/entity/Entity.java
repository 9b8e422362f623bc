// Stand-in for Minecraft (stubs/): a named entity with a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Entity {

    private final UUID uuid;
    private final String name;

    /**
     * Both are given here; Minecraft's Entity draws a random UUID itself.
     */
    public Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + name + "'/" + uuid + "]";
    }
}
