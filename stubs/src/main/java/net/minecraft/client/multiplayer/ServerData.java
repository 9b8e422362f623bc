// Stand-in for Minecraft (stubs/): one saved server.
package net.minecraft.client.multiplayer;

public class ServerData {

    public enum Type {
        LAN,
        REALM,
        OTHER
    }

    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }
}
