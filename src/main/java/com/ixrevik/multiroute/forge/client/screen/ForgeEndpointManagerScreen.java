/*
 * Edits the ordered endpoint list that the client store keeps for one server key. Each change goes
 * to the store first. Then refresh reloads the list and sorts it by order, and the selection and
 * scroll offset are adjusted to fit the new list. Rows are drawn from scrollOffset, as many as fit
 * between the list top and the bottom margin, with a scrollbar when some rows are hidden. Leaving
 * by ESC or Done shows the parent screen again and restores the add-server form state captured at
 * construction.
 */
package com.ixrevik.multiroute.forge.client.screen;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeNetworkUtils;
import com.ixrevik.multiroute.forge.common.util.ForgeTextHelper;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeAddServerFormState;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Forge 客户端多入口管理界面。
 * 展示候选地址列表，支持新增、删除、上移、下移与完成操作。
 */
public final class ForgeEndpointManagerScreen extends Screen {

    private static final int BTN_ADD = 101;
    private static final int BTN_DELETE = 102;
    private static final int BTN_UP = 103;
    private static final int BTN_DOWN = 104;
    private static final int BTN_DONE = 105;

    /**
     * The list area starts 50 pixels from the top and ends 112 pixels above the bottom; each row
     * is 20 pixels tall.
     */
    private static final int LIST_TOP = 50;
    private static final int ROW_HEIGHT = 20;
    private static final int LIST_BOTTOM_OFFSET = 112;

    private final Screen parentScreen;
    private final String vanillaServerKey;
    private final IClientEndpointStore store;
    /**
     * Local copy of the store's entries for this server, sorted by order; refresh rebuilds it
     * after every change.
     */
    private final List<ClientEndpoint> endpoints = new ArrayList<ClientEndpoint>();
    /**
     * Captured from the parent at construction, so returnToParent can put the form back.
     */
    private final ForgeAddServerFormState formState;

    /**
     * -1 means nothing is selected; otherwise this is an index into endpoints.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first row drawn; clampScrollOffset keeps it between 0 and the list size minus
     * the visible rows.
     */
    private int scrollOffset = 0;
    private EditBox inputField;

    public ForgeEndpointManagerScreen(Screen parentScreen, String vanillaServerKey, IClientEndpointStore store) {
        super(Component.literal("ForgeEndpointManagerScreen"));
        this.parentScreen = parentScreen;
        this.vanillaServerKey = vanillaServerKey;
        this.store = store;
        this.formState = ForgeAddServerFormState.capture(parentScreen);
        // The list is loaded here, so it is ready before init builds the widgets.
        refresh();
    }

    @Override
    protected void init() {
        super.init();
        ForgeLogUtils.info("[MultiRoute] ForgeEndpointManagerScreen.init() 被调用");

        inputField = new EditBox(font, width / 2 - 130, height - 70, 130, 20, Component.literal(""));
        inputField.setMaxLength(256);
        // Added with addWidget rather than addRenderableWidget, so the base render does not draw
        // it; render draws it at the end, over the list.
        this.addWidget(inputField);

        this.addRenderableWidget(
                Button.builder(Component.literal(ForgeTextHelper.translate(I18nKey.MANAGER_ADD.key())), btn -> handleAdd())
                        .bounds(width / 2 + 10, height - 70, 50, 20)
                        .build());

        this.addRenderableWidget(
                Button.builder(Component.literal(ForgeTextHelper.translate(I18nKey.MANAGER_UP.key())), btn -> handleMove(-1))
                        .bounds(width / 2 - 130, height - 100, 60, 20)
                        .build());

        this.addRenderableWidget(
                Button.builder(Component.literal(ForgeTextHelper.translate(I18nKey.MANAGER_DOWN.key())), btn -> handleMove(1))
                        .bounds(width / 2 - 60, height - 100, 60, 20)
                        .build());

        this.addRenderableWidget(
                Button.builder(Component.literal(ForgeTextHelper.translate(I18nKey.MANAGER_DELETE.key())), btn -> handleDelete())
                        .bounds(width / 2 + 10, height - 100, 60, 20)
                        .build());

        this.addRenderableWidget(
                Button.builder(Component.literal(ForgeTextHelper.translate(I18nKey.MANAGER_DONE.key())), btn -> returnToParent())
                        .bounds(width / 2 - 50, height - 40, 100, 20)
                        .build());
    }

    private void handleAdd() {
        String text = inputField.getValue();
        // Blank input is ignored. Text that parseHostPort rejects with IllegalArgumentException is
        // logged, and the field keeps that text for editing.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        ForgeNetworkUtils.HostPort hostPort;
        try {
            hostPort = ForgeNetworkUtils.parseHostPort(text);
        } catch (IllegalArgumentException e) {
            ForgeLogUtils.warn("[MultiRoute] 无效候选地址: {}", text);
            return;
        }
        store.add(vanillaServerKey, hostPort.host, hostPort.port);
        inputField.setValue("");
        refresh();
        // Selects the last row and scrolls so the end of the list is shown. Example: with 12
        // entries and 5 visible rows, scrollOffset becomes 7, which shows rows 8 to 12.
        selectedIndex = endpoints.size() - 1;
        scrollOffset = Math.max(0, endpoints.size() - visibleRows());
        clampScrollOffset();
        ForgeLogUtils.info("[MultiRoute] 已新增候选地址 {}:{}", hostPort.host, hostPort.port);
    }

    private void handleDelete() {
        if (selectedIndex < 0 || selectedIndex >= endpoints.size()) {
            return;
        }
        // The entry is fetched before refresh, so its ID can still be logged after it is gone from
        // the list.
        ClientEndpoint endpoint = endpoints.get(selectedIndex);
        store.remove(vanillaServerKey, endpoint.getId());
        refresh();
        // Deleting the last row moves the selection up one. Deleting the only row leaves the
        // selection at -1.
        if (selectedIndex >= endpoints.size()) {
            selectedIndex = endpoints.size() - 1;
        }
        clampScrollOffset();
        ForgeLogUtils.info("[MultiRoute] 已删除候选地址 {}", endpoint.getId());
    }

    private void handleMove(int delta) {
        if (selectedIndex < 0 || selectedIndex >= endpoints.size()) {
            return;
        }
        ClientEndpoint endpoint = endpoints.get(selectedIndex);
        // A negative delta uses moveUp and a positive one uses moveDown. The selection follows
        // only when the store returns true.
        boolean moved = delta < 0
                ? store.moveUp(vanillaServerKey, endpoint.getId())
                : store.moveDown(vanillaServerKey, endpoint.getId());
        if (moved) {
            refresh();
            // The new index is clamped to the list range. Example: index 3 with delta -1 becomes
            // 2, and ensureSelectedVisible then scrolls to it if needed.
            selectedIndex = Math.max(0, Math.min(endpoints.size() - 1, selectedIndex + delta));
            ensureSelectedVisible();
        }
    }

    private void refresh() {
        endpoints.clear();
        endpoints.addAll(store.findByServerName(vanillaServerKey));
        // Sorted by getOrder ascending, so row positions and row numbers follow the stored order
        // whatever order findByServerName returns.
        Collections.sort(endpoints, new Comparator<ClientEndpoint>() {
            @Override
            public int compare(ClientEndpoint a, ClientEndpoint b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
    }

    private void returnToParent() {
        ForgeLogUtils.info("[MultiRoute] 多入口管理界面返回父屏幕");
        ForgeMinecraftInstance.displayScreen(parentScreen);
        formState.restore(parentScreen);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC returns to the parent and consumes the key instead of using the base screen's close
        // handling.
        if (keyCode == 256) { // ESC
            returnToParent();
            return true;
        }
        // While the field has focus, every other key goes to it and is reported as handled, so
        // screen key handling does not run.
        if (inputField != null && inputField.isFocused()) {
            inputField.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (inputField != null && inputField.isFocused()) {
            inputField.charTyped(codePoint, modifiers);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The field sees every click so it can take or drop focus. A click inside the list area
        // then selects a row, and the click still reaches the buttons through super.
        if (inputField != null) {
            inputField.mouseClicked(mouseX, mouseY, button);
        }
        int clickedIndex = rowIndexAt((int) mouseY);
        if (clickedIndex >= 0 && clickedIndex < endpoints.size()) {
            selectedIndex = clickedIndex;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * 根据点击的屏幕 Y 坐标计算对应的列表行索引；未命中时返回 -1。
     */
    private int rowIndexAt(int mouseY) {
        // Clicks above the list, or at or below its bottom edge, miss.
        if (mouseY < LIST_TOP || mouseY >= listBottom()) {
            return -1;
        }
        // Example: with scrollOffset 2, a click at y=95 gives 2 + (95-50)/20 = 2 + 2 = 4.
        int index = scrollOffset + (mouseY - LIST_TOP) / ROW_HEIGHT;
        if (index < 0 || index >= endpoints.size()) {
            return -1;
        }
        return index;
    }

    private int listBottom() {
        return height - LIST_BOTTOM_OFFSET;
    }

    private int visibleRows() {
        // Never less than one row, even when the window is too short. Example: height 300 gives an
        // area of 300-112-50 = 138, which is 6 rows.
        int area = listBottom() - LIST_TOP;
        return Math.max(1, area / ROW_HEIGHT);
    }

    private void clampScrollOffset() {
        // The largest offset that still fills the view; an empty or short list allows only 0.
        int max = Math.max(0, endpoints.size() - visibleRows());
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > max) {
            scrollOffset = max;
        }
    }

    private void ensureSelectedVisible() {
        if (selectedIndex < 0) {
            return;
        }
        int visible = visibleRows();
        // Scrolls the shortest distance: up so the selection becomes the first row, or down so it
        // becomes the last visible row. Example: 6 visible rows, selection 8, offset 0 gives
        // offset 3.
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + visible) {
            scrollOffset = selectedIndex - visible + 1;
        }
        clampScrollOffset();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        if (verticalDelta != 0) {
            // Moves one row per scroll event whatever the delta's size. A positive delta lowers
            // the offset and shows earlier rows.
            scrollOffset -= (int) Math.signum(verticalDelta);
            clampScrollOffset();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The base render draws the background, then the widgets; the list and field go over them.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        int centerX = width / 2;

        drawCenteredText(guiGraphics, ForgeTextHelper.translate(I18nKey.MANAGER_TITLE.key()), centerX, 20, 0xFFFFFF);
        drawCenteredText(guiGraphics,
                ForgeTextHelper.translate(I18nKey.MANAGER_TARGET_SERVER.key(), vanillaServerKey),
                centerX, 34, 0xFFAAAAAA);

        int bottom = listBottom();
        int visible = visibleRows();
        int start = scrollOffset;
        int end = Math.min(endpoints.size(), start + visible);

        // Rows from start to end-1 are drawn at 20-pixel steps. The numbers are 1-based positions
        // in the whole list, so they stay right when the list is scrolled.
        for (int index = start; index < end; index++) {
            ClientEndpoint endpoint = endpoints.get(index);
            int y = LIST_TOP + (index - start) * ROW_HEIGHT;
            boolean selected = index == selectedIndex;
            String text = (index + 1) + ". " + endpoint.getHost() + ":" + endpoint.getPort();
            int color = selected ? 0xFF00FF00 : 0xFFDDDDDD;
            guiGraphics.drawString(font, text, width / 2 - 130, y, color);
        }

        if (endpoints.isEmpty()) {
            drawCenteredText(guiGraphics,
                    ForgeTextHelper.translate(I18nKey.MANAGER_EMPTY.key()),
                    centerX, LIST_TOP + 10, 0xFFAAAAAA);
        } else if (endpoints.size() > visible) {
            // The scrollbar appears only when some rows are hidden.
            drawScrollbar(guiGraphics, bottom, visible);
        }

        // Drawn last, so the field sits over everything else.
        if (inputField != null) {
            inputField.render(guiGraphics, mouseX, mouseY, partialTicks);
        }
    }

    private void drawScrollbar(GuiGraphics guiGraphics, int listBottom, int visible) {
        int trackHeight = listBottom - LIST_TOP;
        int total = endpoints.size();
        // The thumb takes the visible share of the track, with a minimum of 16 pixels. Example: a
        // track of 138 with 6 of 12 rows visible gives 69.
        int thumbHeight = Math.max(16, trackHeight * visible / total);
        int maxScroll = total - visible;
        // The thumb moves linearly from the track top at offset 0 down to the track bottom minus
        // its height at maxScroll; the zero check avoids dividing by zero. Example: offset 3 of 6
        // gives 50 + (138-69)*3/6 = 50 + 34 = 84.
        int thumbY = LIST_TOP + (maxScroll <= 0
                ? 0
                : (trackHeight - thumbHeight) * scrollOffset / maxScroll);
        int x = width / 2 + 134;
        guiGraphics.fill(x, LIST_TOP, x + 4, listBottom, 0x22FFFFFF);
        guiGraphics.fill(x, thumbY, x + 4, thumbY + thumbHeight, 0xFFFFFFFF);
    }

    private void drawCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y, int color) {
        // Centers the text by subtracting half its pixel width from the center x.
        int w = font.width(text);
        guiGraphics.drawString(font, text, centerX - w / 2, y, color);
    }
}
