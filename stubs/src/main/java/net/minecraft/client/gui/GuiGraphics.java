// Stand-in for Minecraft (stubs/): records the text drawn, in order, instead of rendering it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {

    public record Text(int x, int y, String text) {
    }

    private final List<Text> texts = new ArrayList<>();

    public int drawString(Font font, String text, int x, int y, int color) {
        // Only records the position and text, ignoring color; Minecraft renders the string.
        texts.add(new Text(x, y, text));
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public List<Text> texts() {
        return texts;
    }
}
