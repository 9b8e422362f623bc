// Stand-in for Minecraft (stubs/): a named key, held down by the client driver's "hold".
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private volatile boolean down;

    /** The stand-in has no keyboard: a mapping is held only by the driver's "hold". */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
