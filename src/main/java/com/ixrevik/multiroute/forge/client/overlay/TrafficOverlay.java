/*
 * Shows a client HUD panel of per-player traffic. A tick handler flips the visible flag on each
 * fresh press of the toggle key and, while the panel is visible, sends a traffic request to the
 * server every 20 ticks. Snapshot entries are handed in through setEntries. The render layer reads
 * the shared static flag, filter and entry list, filters them case-insensitively and draws a
 * capped number of rows. register, registerKeyBindings and registerGuiOverlays must each be wired
 * up for the tick handler, the key and the layer to exist.
 */
package com.ixrevik.multiroute.forge.client.overlay;

import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.forge.common.util.ForgeTextHelper;
import com.ixrevik.multiroute.forge.common.util.TrafficFormat;
import com.ixrevik.multiroute.forge.core.network.MultiRouteNetwork;
import com.ixrevik.multiroute.forge.core.network.TrafficRequestMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficSnapshotMessage;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 客户端实时流量叠加层。
 * 使用 {@link RegisterGuiLayersEvent} 注册 HUD 渲染，
 * 客户端 TICK 事件中轮询服务端获取实时流量快照。
 */
@OnlyIn(Dist.CLIENT)
public final class TrafficOverlay {

    /** 每 20 tick（约 1 秒）请求一次流量快照。 */
    private static final int POLL_INTERVAL_TICKS = 20;
    /**
     * Rows beyond this count after filtering are not drawn.
     */
    private static final int MAX_OVERLAY_ROWS = 10;
    /**
     * ID under which renderOverlay is registered above all other GUI layers.
     */
    private static final ResourceLocation OVERLAY_ID =
            ResourceLocation.fromNamespaceAndPath("multiroute", "traffic_overlay");

    /** 客户端按键绑定 —— 切换叠加层显示。 */
    private static final KeyMapping TOGGLE_KEY = new KeyMapping(
            "key.multiroute.traffic_overlay", -1, "key.categories.multiroute");

    /**
     * These statics are written by the tick handler and the public setters and read when
     * rendering; volatile makes each new value visible to readers on other threads.
     */
    private static volatile boolean enabled = false;
    private static volatile String filter = "";
    /**
     * Only ever replaced, never modified in place. It is never null, because it starts empty and
     * setEntries maps null to an empty list.
     */
    private static volatile List<TrafficSnapshotMessage.Entry> entries = Collections.emptyList();

    /**
     * Key state from the previous tick, so holding the key toggles once instead of on every tick;
     * only onClientTick reads or writes it.
     */
    private static boolean keyWasPressed = false;
    /**
     * Counts ticks since the last request while the panel is enabled. It is not reset when the
     * overlay is turned off, so the first request after re-enabling can come early.
     */
    private static int pollCounter = 0;

    private TrafficOverlay() {
    }

    public static void register() {
        // Registers an instance because onClientTick is an instance method; the private
        // constructor is reached only here.
        NeoForge.EVENT_BUS.register(new TrafficOverlay());
    }

    public static void registerKeyBindings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_KEY);
    }

    public static void registerGuiOverlays(RegisterGuiLayersEvent event) {
        // The method reference fits the layer render signature (GuiGraphics, DeltaTracker).
        event.registerAboveAll(OVERLAY_ID, TrafficOverlay::renderOverlay);
    }

    // ---- 公开 API ----

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static String getFilter() {
        return filter;
    }

    public static void setFilter(String value) {
        // Null becomes an empty string, which filterEntries treats as no query, so every entry is
        // shown.
        filter = value == null ? "" : value;
    }

    public static List<TrafficSnapshotMessage.Entry> getEntries() {
        return entries;
    }

    public static void setEntries(List<TrafficSnapshotMessage.Entry> value) {
        entries = value == null ? Collections.emptyList() : value;
    }

    /**
     * 按玩家名或入口 ID 的不区分大小写包含匹配过滤条目列表。
     */
    public static List<TrafficSnapshotMessage.Entry> filterEntries(
            List<TrafficSnapshotMessage.Entry> source, String query) {
        // A null or empty source gives an empty list. A blank query returns the source list
        // itself, not a copy.
        if (source == null || source.isEmpty()) return Collections.emptyList();
        if (query == null || query.trim().isEmpty()) return source;

        // Example: the query " Steve " becomes "steve" and matches player "SteveX" or endpoint ID
        // "steve-1".
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<TrafficSnapshotMessage.Entry> result = new ArrayList<>();
        for (TrafficSnapshotMessage.Entry entry : source) {
            // Null entries are skipped. An entry is kept when either its player name or its
            // endpoint ID contains the query.
            if (entry == null) continue;
            boolean hit = (entry.getPlayerName() != null
                    && entry.getPlayerName().toLowerCase(Locale.ROOT).contains(q))
                    || (entry.getEndpointId() != null
                    && entry.getEndpointId().toLowerCase(Locale.ROOT).contains(q));
            if (hit) result.add(entry);
        }
        return result;
    }

    /**
     * 客户端 TICK：处理按键切换 + 定期轮询服务端流量快照。
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = ForgeMinecraftInstance.get();
        // Outside a world or connection the overlay is switched off, so it starts hidden in the
        // next session. Key state and the poll counter are left untouched on this path.
        if (mc == null || mc.player == null || mc.getConnection() == null) {
            // 不在游戏中时停止
            if (enabled) {
                enabled = false;
            }
            return;
        }

        boolean pressed = TOGGLE_KEY.isDown();
        // Edge detection: the flag toggles only on the tick where the key goes from up to down.
        if (pressed && !keyWasPressed) {
            enabled = !enabled;
        }
        keyWasPressed = pressed;

        if (enabled) {
            pollCounter++;
            // Example: with the counter at 19, the next enabled tick makes it 20, sends one
            // request and resets it to 0, which gives one request per 20 ticks.
            if (pollCounter >= POLL_INTERVAL_TICKS) {
                pollCounter = 0;
                MultiRouteNetwork.sendToServer(new TrafficRequestMessage());
            }
        }
    }

    /**
     * 在客户端渲染线程上绘制流量叠加层。
     */
    private static void renderOverlay(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        // Nothing is drawn while the panel is hidden or before the client and its font exist.
        if (!enabled) {
            return;
        }
        Minecraft mc = ForgeMinecraftInstance.get();
        if (mc == null || mc.font == null) {
            return;
        }

        int x = 4;
        int y = 4;
        // The title is drawn at (4,4). Rows start 12 pixels lower and advance 10 pixels each.
        guiGraphics.drawString(mc.font, ForgeTextHelper.translate(I18nKey.TRAFFIC_OVERLAY_TITLE.key()), x, y, 0xFFFFFF);
        y += 12;

        // Each volatile field is read once here, so one frame filters a single snapshot even if
        // setEntries or setFilter runs meanwhile.
        List<TrafficSnapshotMessage.Entry> filtered = filterEntries(entries, filter);
        if (filtered.isEmpty()) {
            guiGraphics.drawString(mc.font, ForgeTextHelper.translate(I18nKey.TRAFFIC_PANEL_EMPTY.key()), x, y, 0xAAAAAA);
            return;
        }

        int count = Math.min(MAX_OVERLAY_ROWS, filtered.size());
        for (int i = 0; i < count; i++) {
            TrafficSnapshotMessage.Entry entry = filtered.get(i);
            // A null endpoint ID is shown as "-"; the player name is passed on as it is.
            String endpoint = entry.getEndpointId() == null ? "-" : entry.getEndpointId();
            // Arguments go in this order: player, endpoint, current rate, average rate (both
            // formatted as Mbps), and total bytes.
            String line = ForgeTextHelper.translate(
                    I18nKey.TRAFFIC_PANEL_ENTRY.key(),
                    entry.getPlayerName(),
                    endpoint,
                    TrafficFormat.mbps(entry.getCurrentBytesPerSecond()),
                    TrafficFormat.mbps(entry.getAverageBytesPerSecond()),
                    TrafficFormat.bytes(entry.getTotalBytes()));
            guiGraphics.drawString(mc.font, line, x, y, 0xFFDDDDDD);
            y += 10;
        }
    }
}
