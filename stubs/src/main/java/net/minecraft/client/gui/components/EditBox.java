// Stand-in for Minecraft (stubs/): a one-line text field; typing appends, backspace (259) deletes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {

    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** A click inside takes focus, a click outside drops it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean hit = isMouseOver(mouseX, mouseY);
        setFocused(hit);
        return hit;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        // Only backspace is handled, and it removes the last character; Minecraft's box edits at
        // the cursor and also handles cursor keys, delete and clipboard shortcuts.
        if (keyCode == KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Accepts the section sign, which Minecraft's box rejects.
        if (!isFocused() || codePoint < ' ' || codePoint == 127) {
            return false;
        }
        if (value.length() < maxLength) {
            value = value + codePoint;
        }
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawString(font, value + (isFocused() ? "_" : ""), x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
