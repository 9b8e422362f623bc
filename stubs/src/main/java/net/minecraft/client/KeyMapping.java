// Stand-in for Minecraft (stubs/): a named key, held down by the client driver's "hold".
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private final int defaultKey;
    private final String category;
    private volatile boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.defaultKey = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
