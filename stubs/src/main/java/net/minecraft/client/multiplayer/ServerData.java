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

    /** Every server of the stand-in is of one kind; the type is not kept. */
    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }
}
