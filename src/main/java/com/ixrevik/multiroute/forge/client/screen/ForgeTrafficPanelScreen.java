/*
 * Shows the traffic entries held by TrafficOverlay, filtered by a search box and scrolled a row at
 * a time, while tick asks the server for a snapshot every POLL_INTERVAL_TICKS ticks. The screen
 * keeps no entries of its own: render and mouseScrolled each re-filter TrafficOverlay's entries
 * with its shared filter. Typing into the search box writes that filter back and resets the
 * scroll. scrollOffset is the index of the first visible row and is clamped against the filtered
 * count on every render and scroll.
 */
package com.ixrevik.multiroute.forge.client.screen;

import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;
import com.ixrevik.multiroute.forge.common.util.ForgeTextHelper;
import com.ixrevik.multiroute.forge.common.util.TrafficFormat;
import com.ixrevik.multiroute.forge.core.network.MultiRouteNetwork;
import com.ixrevik.multiroute.forge.core.network.TrafficRequestMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficSnapshotMessage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 流量面板屏幕。
 * <p>
 * 定期向服务端请求流量快照，并按搜索过滤条件分页显示各玩家流量。
 */
public final class ForgeTrafficPanelScreen extends Screen {

    /**
     * At the game's usual 20 ticks a second, this sends about one request per second.
     */
    private static final int POLL_INTERVAL_TICKS = 20;
    /**
     * Rows start at y=56, just below the search box, which spans 36 to 52.
     */
    private static final int LIST_TOP = 56;
    private static final int ROW_HEIGHT = 12;

    private EditBox searchField;
    private int scrollOffset = 0;
    private int pollCounter = 0;

    public ForgeTrafficPanelScreen() {
        super(Component.literal("ForgeTrafficPanelScreen"));
    }

    @Override
    protected void init() {
        super.init();

        searchField = new EditBox(this.font, this.width / 2 - 150, 36, 300, 16, Component.literal(""));
        searchField.setMaxLength(64);
        // Starts from the filter stored in TrafficOverlay, so reopening the panel keeps the
        // previous search.
        searchField.setValue(TrafficOverlay.getFilter());
        // Registered with addWidget rather than as renderable, because render draws it explicitly
        // at the end, on top of the list.
        addWidget(searchField);
        setFocused(searchField);

        addRenderableWidget(Button.builder(
                        Component.literal(ForgeTextHelper.translate(I18nKey.TRAFFIC_PANEL_DONE.key())),
                        button -> this.minecraft.setScreen(null))
                .bounds(this.width / 2 - 50, this.height - 30, 100, 20)
                .build());
    }

    /**
     * The first request goes out after POLL_INTERVAL_TICKS ticks, not on open; until then the
     * panel shows whatever TrafficOverlay already holds.
     */
    public void tick() {
        pollCounter++;
        if (pollCounter >= POLL_INTERVAL_TICKS) {
            pollCounter = 0;
            MultiRouteNetwork.sendToServer(new TrafficRequestMessage());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        int centerX = this.width / 2;
        drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.TRAFFIC_PANEL_TITLE.key()), centerX, 12, 0xFFFFFF);

        List<TrafficSnapshotMessage.Entry> filtered = TrafficOverlay.filterEntries(TrafficOverlay.getEntries(), TrafficOverlay.getFilter());
        // Example: with height 240, listBottom is 198, so (198-56)/12 gives 11 visible rows.
        int listBottom = this.height - 42;
        int visible = visibleRows(listBottom);
        // Clamping on each frame keeps the offset valid when a snapshot or the filter shrinks the
        // list.
        clampScroll(filtered.size(), visible);

        if (filtered.isEmpty()) {
            drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.TRAFFIC_PANEL_EMPTY.key()), centerX, (LIST_TOP + listBottom) / 2, 0xFFAAAAAA);
        } else {
            // Example: with 30 entries and 11 rows, an offset of 25 was clamped to 19 above, so
            // indices 19 to 29 are drawn.
            int end = Math.min(filtered.size(), scrollOffset + visible);
            int y = LIST_TOP;
            for (int i = scrollOffset; i < end; i++) {
                TrafficSnapshotMessage.Entry entry = filtered.get(i);
                // A null endpoint id is shown as "-".
                String endpoint = entry.getEndpointId() == null ? "-" : entry.getEndpointId();
                String line = ForgeTextHelper.translate(I18nKey.TRAFFIC_PANEL_ENTRY.key(), entry.getPlayerName(), endpoint,
                        TrafficFormat.mbps(entry.getCurrentBytesPerSecond()),
                        TrafficFormat.mbps(entry.getAverageBytesPerSecond()),
                        TrafficFormat.bytes(entry.getTotalBytes()));
                guiGraphics.drawString(this.font, line, this.width / 2 - 150, y, 0xFFDDDDDD);
                y += ROW_HEIGHT;
            }

            if (filtered.size() > visible) {
                drawScrollbar(guiGraphics, listBottom, filtered.size(), visible);
            }
        }

        if (searchField != null) {
            searchField.render(guiGraphics, mouseX, mouseY, partialTicks);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The filter changes only when the focused box consumes the key; all other keys go to
        // super.
        if (searchField != null && searchField.isFocused()
                && searchField.keyPressed(keyCode, scanCode, modifiers)) {
            TrafficOverlay.setFilter(searchField.getValue());
            scrollOffset = 0;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchField != null && searchField.isFocused()
                && searchField.charTyped(codePoint, modifiers)) {
            TrafficOverlay.setFilter(searchField.getValue());
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (searchField != null) {
            // Every click is forwarded so that the box can take focus; its return value is ignored
            // and super still runs.
            searchField.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        if (verticalDelta != 0) {
            List<TrafficSnapshotMessage.Entry> filtered = TrafficOverlay.filterEntries(TrafficOverlay.getEntries(), TrafficOverlay.getFilter());
            // Only the sign of the scroll is used, so each wheel step moves one row; a positive
            // delta lowers the offset and moves the view up.
            scrollOffset -= (int) Math.signum(verticalDelta);
            // Uses the same list bottom as render so that the clamp matches what is drawn.
            clampScroll(filtered.size(), visibleRows(this.height - 42));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    private int visibleRows(int listBottom) {
        // At least one row, even when the window is too short for the list.
        return Math.max(1, (listBottom - LIST_TOP) / ROW_HEIGHT);
    }

    private void clampScroll(int total, int visible) {
        // The largest offset puts the last entry on the last visible row; with no more entries
        // than rows, the offset is always 0.
        int max = Math.max(0, total - visible);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > max) {
            scrollOffset = max;
        }
    }

    private void drawScrollbar(GuiGraphics guiGraphics, int listBottom, int total, int visible) {
        int trackHeight = listBottom - LIST_TOP;
        // The thumb height follows the visible share of the list but is at least 16: a 142 track
        // with 11 of 30 rows visible gives 142*11/30 = 52.
        int thumbHeight = Math.max(16, trackHeight * visible / total);
        int maxScroll = total - visible;
        // The thumb moves over the spare track in proportion to the offset: offset 19 of max 19
        // gives 56+90 = 146, so the thumb ends at the track bottom, 198.
        int thumbY = LIST_TOP + (maxScroll <= 0 ? 0 : (trackHeight - thumbHeight) * scrollOffset / maxScroll);
        // The bar sits just right of the 300-wide list, which spans centre-150 to centre+150.
        int x = this.width / 2 + 154;
        guiGraphics.fill(x, LIST_TOP, x + 4, listBottom, 0x22FFFFFF);
        guiGraphics.fill(x, thumbY, x + 4, thumbY + thumbHeight, 0xFFFFFFFF);
    }

    private void drawCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int color) {
        // Centres by measured width; integer halving shifts odd widths half a pixel left.
        int w = this.font.width(text);
        guiGraphics.drawString(this.font, text, centerX - w / 2, y, color);
    }
}
