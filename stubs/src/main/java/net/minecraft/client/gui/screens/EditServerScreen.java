// Stand-in for Minecraft (stubs/): the add/edit server form. serverData is null when adding; Done
// is the first Button and the first renderable. The callback gets the saved entry, or null.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

public class EditServerScreen extends Screen {

    private final Screen lastScreen;
    private final Consumer<ServerData> callback;
    private final ServerData serverData;
    private EditBox nameEdit;
    private EditBox ipEdit;

    /**
     * The callback gets the saved entry or null, and serverData is null when adding; Minecraft's
     * takes a boolean callback and always an existing entry.
     */
    public EditServerScreen(Screen lastScreen, Consumer<ServerData> callback, ServerData serverData) {
        super(Component.translatable("addServer.title"));
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.serverData = serverData;
    }

    @Override
    protected void init() {
        // Done is always active here; Minecraft's disables it while the address is not valid.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onDone())
                .bounds(width / 2 - 100, height / 4 + 96 + 18, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 - 100, height / 4 + 120 + 18, 200, 20).build());
        nameEdit = new EditBox(font, width / 2 - 100, 66, 200, 20, Component.translatable("addServer.enterName"));
        nameEdit.setMaxLength(128);
        nameEdit.setValue(serverData == null ? "" : serverData.name);
        addRenderableWidget(nameEdit);
        ipEdit = new EditBox(font, width / 2 - 100, 106, 200, 20, Component.translatable("addServer.enterIp"));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData == null ? "" : serverData.ip);
        addRenderableWidget(ipEdit);
        setFocused(nameEdit);
    }

    private void onDone() {
        ServerData saved = serverData != null ? serverData : new ServerData("", "", ServerData.Type.OTHER);
        saved.name = nameEdit.getValue();
        saved.ip = ipEdit.getValue();
        callback.accept(saved);
    }

    @Override
    public void onClose() {
        callback.accept(null);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawCenteredString(font, title.getString(), width / 2, 17, 0xFFFFFF);
        guiGraphics.drawString(font, Component.translatable("addServer.enterName").getString(), width / 2 - 100, 53, 0xA0A0A0);
        guiGraphics.drawString(font, Component.translatable("addServer.enterIp").getString(), width / 2 - 100, 94, 0xA0A0A0);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
