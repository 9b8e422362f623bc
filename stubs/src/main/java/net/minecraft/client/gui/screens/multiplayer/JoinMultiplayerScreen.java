// Stand-in for Minecraft (stubs/): the server list. Buttons: Join Server, Add Server, Edit,
// Refresh, Delete (the fifth, asks first), Back.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * No keys are handled beyond Escape; Minecraft's screen refreshes on F5 and joins on Enter.
 */
public class JoinMultiplayerScreen extends Screen {

    private final Screen lastScreen;
    protected ServerSelectionList serverSelectionList;
    private ServerList servers;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        if (servers == null) {
            servers = new ServerList(minecraft);
            serverSelectionList = new ServerSelectionList();
        }
        serverSelectionList.updateOnlineServers(servers);
        int row1 = height - 52;
        int row2 = height - 28;
        // Join, Edit and Delete stay active with nothing selected and then do nothing; Minecraft
        // greys them out until a saved server is selected.
        addRenderableWidget(Button.builder(Component.translatable("selectServer.select"), button -> joinSelectedServer())
                .bounds(width / 2 - 154, row1, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectServer.add"),
                        button -> minecraft.setScreen(new EditServerScreen(this, this::addServerCallback, null)))
                .bounds(width / 2 - 50, row1, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectServer.edit"), button -> editSelectedServer())
                .bounds(width / 2 + 54, row1, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectServer.refresh"),
                        button -> minecraft.setScreen(new JoinMultiplayerScreen(lastScreen)))
                .bounds(width / 2 - 154, row2, 74, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectServer.delete"), button -> deleteSelectedServer())
                .bounds(width / 2 - 76, row2, 74, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(width / 2 + 80, row2, 74, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }

    public ServerSelectionList getServerSelectionList() {
        return serverSelectionList;
    }

    public void joinSelectedServer() {
        // Only saved servers join here; Minecraft also joins a selected LAN entry.
        if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            join(entry.getServerData());
        }
    }

    private void join(ServerData server) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    private void editSelectedServer() {
        if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            minecraft.setScreen(new EditServerScreen(this, this::editServerCallback, entry.getServerData()));
        }
    }

    private void deleteSelectedServer() {
        if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                if (confirmed) {
                    servers.remove(entry.getServerData());
                    servers.save();
                    serverSelectionList.setSelected(null);
                }
                minecraft.setScreen(this);
            }, Component.translatable("selectServer.deleteQuestion"),
                    Component.translatable("selectServer.deleteWarning", entry.getServerData().name)));
        }
    }

    private void addServerCallback(ServerData added) {
        if (added != null) {
            servers.add(added);
            servers.save();
            serverSelectionList.setSelected(null);
        }
        minecraft.setScreen(this);
    }

    private void editServerCallback(ServerData edited) {
        if (edited != null) {
            servers.save();
        }
        minecraft.setScreen(this);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawCenteredString(font, title.getString(), width / 2, 20, 0xFFFFFF);
        int y = 40;
        int row = 0;
        for (ServerSelectionList.Entry entry : serverSelectionList.children()) {
            String marker = entry == serverSelectionList.getSelected() ? "> " : "  ";
            String text = entry instanceof ServerSelectionList.OnlineServerEntry online
                    ? online.getServerData().name + " (" + online.getServerData().ip + ")"
                    : Component.translatable("lanServer.scanning").getString();
            // Draws each entry as one numbered line with a marker for the selection; Minecraft's
            // list draws icon, name, status and ping, and scrolls.
            guiGraphics.drawString(font, marker + row + ". " + text, width / 2 - 150, y, 0xFFFFFF);
            y += 12;
            row++;
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
