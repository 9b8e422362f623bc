// Stand-in for Minecraft (stubs/): why the connection failed or ended, and the way back.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {

    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.toMenu"), button -> minecraft.setScreen(parent))
                .bounds(width / 2 - 100, height / 2 + 30, 200, 20).build());
    }

    /**
     * Escape returns to the parent here; Minecraft's disconnected screen ignores Escape.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawCenteredString(font, title.getString(), width / 2, height / 2 - 30, 0xAAAAAA);
        guiGraphics.drawCenteredString(font, reason.getString(), width / 2, height / 2 - 10, 0xFFFFFF);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
