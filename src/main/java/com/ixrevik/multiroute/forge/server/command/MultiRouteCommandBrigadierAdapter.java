/*
 * Registers an operator-only "multiroute" command tree on a Brigadier dispatcher and routes each
 * subcommand to a handler that reads its arguments, acts on the endpoint store, the player
 * tracker, the strategy manager or the network channel, and replies with translatable chat
 * messages. Endpoint edits and reloads go through ForgeEndpointStore. After a successful remove or
 * a reload, the handler builds the id list from a fresh store snapshot and passes it to the
 * recalibrator. The recalibrator, tracker and strategy manager may each be null; handlers check
 * for this and fall back to skipping, zero counts or an "unavailable" message. Handlers return 1
 * when they act and 0 when input is rejected, an id is not matched or there is nothing to show.
 */
package com.ixrevik.multiroute.forge.server.command;

import com.ixrevik.multiroute.common.business.endpoint.BandwidthType;
import com.ixrevik.multiroute.common.business.endpoint.Endpoint;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.common.business.statistics.PlayerCountRecalibrator;
import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.forge.core.mod.RecommendationStrategyManager;
import com.ixrevik.multiroute.forge.core.network.MultiRouteNetwork;
import com.ixrevik.multiroute.forge.core.network.ServerTrafficMonitor;
import com.ixrevik.multiroute.forge.core.network.TrafficOverlayToggleMessage;
import com.ixrevik.multiroute.forge.core.network.TrafficPanelOpenMessage;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Forge 侧 Brigadier 指令注册适配器。
 */
public final class MultiRouteCommandBrigadierAdapter {

    /**
     * Required dependency: the constructor rejects null, so every handler can call it without a
     * check.
     */
    private final ForgeEndpointStore store;
    /**
     * Optional: when null, triggerRecalibration returns at once and endpoint changes do not
     * recount players.
     */
    private final PlayerCountRecalibrator recalibrator;
    /**
     * Optional: when null, the status output shows 0 for the total, unassigned and per-endpoint
     * counts.
     */
    private final ActivePlayerTracker playerTracker;
    /**
     * Not final and not set by the constructor. Handlers read this field when they run, so it can
     * be set before or after register; until then the strategy subcommands answer with the
     * unavailable message.
     */
    private RecommendationStrategyManager strategyManager;

    public MultiRouteCommandBrigadierAdapter(ForgeEndpointStore store,
                                             PlayerCountRecalibrator recalibrator,
                                             ActivePlayerTracker playerTracker) {
        // Only the store is checked here; the other two arguments are stored as given, including
        // null.
        if (store == null) {
            throw new IllegalArgumentException("端点存储不能为空");
        }
        this.store = store;
        this.recalibrator = recalibrator;
        this.playerTracker = playerTracker;
    }

    /**
     * Safe to call after register: the strategy handlers read the field each time they run, not
     * when the tree is built.
     */
    public void setStrategyManager(RecommendationStrategyManager strategyManager) {
        this.strategyManager = strategyManager;
    }

    /**
     * Builds the whole tree before registering it once. Because `requires` sits on the root,
     * permission level 2 gates every subcommand. "status", "stats" and "info" share one handler,
     * as do "show"/"on" and "hide"/"off". The "add" branch has an `executes` at the port,
     * bandwidthType and maxMbps depths, so `add <host> 25565`, `add <host> 25565 <type>` and the
     * full form all reach executeAdd. Missing trailing values are then filled from defaults.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier enforces the numeric bounds before any handler runs: a port outside 1..65535
        // or a negative maxMbps never reaches executeAdd or executeSetMaxMbps.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("multiroute")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("help")
                        .executes(this::executeHelp))
                .then(Commands.literal("list")
                        .executes(this::executeList))
                .then(Commands.literal("status")
                        .executes(this::executeStatus))
                .then(Commands.literal("stats")
                        .executes(this::executeStatus))
                .then(Commands.literal("info")
                        .executes(this::executeStatus))
                .then(Commands.literal("reload")
                        .executes(this::executeReload))
                .then(Commands.literal("add")
                        .then(Commands.argument("host", StringArgumentType.word())
                                .then(Commands.argument("port", IntegerArgumentType.integer(1, 65535))
                                        .executes(this::executeAdd)
                                        .then(Commands.argument("bandwidthType", StringArgumentType.word())
                                                .executes(this::executeAdd)
                                                .then(Commands.argument("maxMbps", IntegerArgumentType.integer(0))
                                                        .executes(this::executeAdd))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(this::executeRemove)))
                .then(Commands.literal("enable")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(this::executeEnable)))
                .then(Commands.literal("disable")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(this::executeDisable)))
                .then(Commands.literal("set")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.literal("bandwidthType")
                                        .then(Commands.argument("value", StringArgumentType.word())
                                                .executes(this::executeSetBandwidth)))
                                .then(Commands.literal("maxMbps")
                                        .then(Commands.argument("value", IntegerArgumentType.integer(0))
                                                .executes(this::executeSetMaxMbps)))))
                .then(Commands.literal("strategy")
                        .executes(this::executeStrategyCurrent)
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(this::executeStrategySwitch)))
                .then(Commands.literal("traffic")
                        .executes(this::executeTrafficPanel)
                        .then(Commands.literal("show")
                                .executes(ctx -> executeOverlayToggle(ctx, true)))
                        .then(Commands.literal("on")
                                .executes(ctx -> executeOverlayToggle(ctx, true)))
                        .then(Commands.literal("hide")
                                .executes(ctx -> executeOverlayToggle(ctx, false)))
                        .then(Commands.literal("off")
                                .executes(ctx -> executeOverlayToggle(ctx, false))));

        dispatcher.register(root);
    }

    private int executeHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The boolean `false` passed to sendSuccess keeps the reply from being broadcast to other
        // operators; every handler here uses the same setting.
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_HELP.key()), false);
        return 1;
    }

    private int executeAdd(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String host = StringArgumentType.getString(ctx, "host");
        int port = IntegerArgumentType.getInteger(ctx, "port");
        // Starts from the default so that the two-argument form of "add" needs no type.
        BandwidthType bandwidthTypeValue = Endpoint.DEFAULT_BANDWIDTH_TYPE;
        try {
            // When the command stopped at the port, Brigadier's argument lookup throws
            // IllegalArgumentException for the absent name, and control lands in the catch below
            // with the default kept.
            String typeStr = StringArgumentType.getString(ctx, "bandwidthType");
            BandwidthType parsed = BandwidthType.fromName(typeStr);
            // A name that fromName does not recognise aborts the add and returns 0 before maxMbps
            // is read or anything is stored.
            if (parsed == null) {
                source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_ADD_BANDWIDTH_INVALID.key()), false);
                return 0;
            }
            bandwidthTypeValue = parsed;
        } catch (IllegalArgumentException ignored) {
            // 带宽类型参数未传，使用默认值。
        }
        // The lambdas passed to sendSuccess can only capture effectively final locals, which is
        // why the parsed values are copied into final variables.
        final BandwidthType bandwidthType = bandwidthTypeValue;
        int maxMbpsValue = Endpoint.DEFAULT_MAX_MBPS;
        // Same pattern: an omitted "maxMbps" throws and leaves the default value.
        try {
            maxMbpsValue = IntegerArgumentType.getInteger(ctx, "maxMbps");
        } catch (IllegalArgumentException ignored) {
            // 带宽阈值参数未传，使用默认值。
        }
        final int maxMbps = maxMbpsValue;
        // The reply reports the requested values, not anything read back from the store. Unlike
        // remove and reload, this path does not call triggerRecalibration.
        store.add(host, port, bandwidthType, maxMbps);
        source.sendSuccess(() -> Component.translatable(
                I18nKey.COMMAND_ADD_SUCCESS.key(), host, port, bandwidthType.name(), maxMbps), false);
        return 1;
    }

    private int executeRemove(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        // Recalibration runs only when something was actually removed, and only after the success
        // reply has been sent.
        boolean removed = store.remove(id);
        if (removed) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_REMOVE_SUCCESS.key(), id), false);
            triggerRecalibration();
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_REMOVE_NOT_FOUND.key(), id), false);
        return 0;
    }

    private int executeList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Works from a snapshot list rather than the live store; an empty result sends a single
        // message and returns 0.
        List<Endpoint> endpoints = store.snapshot();
        if (endpoints.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_LIST_EMPTY.key()), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_LIST_HEADER.key(), endpoints.size()), false);
        for (Endpoint endpoint : endpoints) {
            // Status words are plain strings inserted into the translated line and are not
            // themselves translated.
            String status = endpoint.isEnabled() ? "ENABLED" : "DISABLED";
            // A null bandwidth type is shown as "-" instead of failing on name().
            String bandwidth = endpoint.getBandwidthType() != null ? endpoint.getBandwidthType().name() : "-";
            source.sendSuccess(() -> Component.translatable(
                    I18nKey.COMMAND_LIST_ENTRY.key(),
                    endpoint.getId(), endpoint.getHost(), endpoint.getPort(),
                    endpoint.getOrder(), bandwidth, endpoint.getMaxMbps(), status), false);
        }
        return 1;
    }

    private int executeStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        List<Endpoint> endpoints = store.snapshot();
        // Both counts are read once before any output, so the header line and the per-endpoint
        // lines reflect separate reads of the tracker.
        int total = playerTracker != null ? playerTracker.totalCount() : 0;
        int unassigned = playerTracker != null ? playerTracker.unassignedCount() : 0;
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STATUS_HEADER.key()), false);
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STATUS_TOTAL.key(), total, unassigned), false);
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STATUS_COUNT.key(), endpoints.size()), false);
        // The header and the count lines are sent even when the list is empty; only then does the
        // empty message follow, with a return of 0.
        if (endpoints.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STATUS_EMPTY.key()), false);
            return 0;
        }
        for (Endpoint endpoint : endpoints) {
            // Per-endpoint active players come from the tracker by endpoint id, or 0 without a
            // tracker.
            int active = playerTracker != null ? playerTracker.count(endpoint.getId()) : 0;
            String status = endpoint.isEnabled() ? "ENABLED" : "DISABLED";
            String bandwidth = endpoint.getBandwidthType() != null ? endpoint.getBandwidthType().name() : "-";
            String health = endpoint.getHealthState() != null ? endpoint.getHealthState().name() : "-";
            // An endpoint counts as recommendable only when it is both enabled and allows
            // recommendation. A disabled endpoint is always shown as HIDDEN, whatever its flag
            // says.
            String recommendable = endpoint.isEnabled() && endpoint.isAllowRecommendation()
                    ? "RECOMMENDABLE" : "HIDDEN";
            source.sendSuccess(() -> Component.translatable(
                    I18nKey.COMMAND_STATUS_ENTRY.key(),
                    endpoint.getId(), endpoint.getHost(), endpoint.getPort(),
                    status, endpoint.getOrder(), bandwidth, endpoint.getMaxMbps(),
                    active, health, recommendable), false);
        }
        return 1;
    }

    private int executeEnable(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        // A false result from setEnabled is reported with the not-found message and returns 0; no
        // recalibration follows either outcome.
        boolean updated = store.setEnabled(id, true);
        if (updated) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_ENABLE_SUCCESS.key(), id), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_ENABLE_NOT_FOUND.key(), id), false);
        return 0;
    }

    private int executeDisable(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        // Mirrors executeEnable with `false`; the two differ only in the flag and their message
        // keys.
        boolean updated = store.setEnabled(id, false);
        if (updated) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_DISABLE_SUCCESS.key(), id), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_DISABLE_NOT_FOUND.key(), id), false);
        return 0;
    }

    private int executeSetBandwidth(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        String value = StringArgumentType.getString(ctx, "value");
        // The value is parsed before the store is touched. An invalid type with an unknown id
        // therefore gets the invalid-type message, not the not-found one.
        BandwidthType type = BandwidthType.fromName(value);
        if (type == null) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_SET_BANDWIDTH_INVALID.key()), false);
            return 0;
        }
        boolean updated = store.setBandwidthType(id, type);
        if (updated) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_SET_BANDWIDTH_SUCCESS.key(), id, type.name()), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_SET_BANDWIDTH_NOT_FOUND.key(), id), false);
        return 0;
    }

    private int executeSetMaxMbps(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        int mbps = IntegerArgumentType.getInteger(ctx, "value");
        // The value is already non-negative because of the argument type; a false result is
        // reported as not found.
        boolean updated = store.setMaxMbps(id, mbps);
        if (updated) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_SET_MBPS_SUCCESS.key(), id, mbps), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_SET_MBPS_NOT_FOUND.key(), id), false);
        return 0;
    }

    private int executeReload(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The reload must finish before the snapshot is taken, so the reported size and the
        // recalibration both use the reloaded endpoints.
        store.load();
        List<Endpoint> endpoints = store.snapshot();
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_RELOAD_SUCCESS.key(), endpoints.size()), false);
        triggerRecalibration();
        return 1;
    }

    private int executeStrategyCurrent(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (strategyManager == null) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STRATEGY_UNAVAILABLE.key()), false);
            return 0;
        }
        // The strategy name comes from current() at the moment the message is built.
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STRATEGY_CURRENT.key(), strategyManager.current()), false);
        return 1;
    }

    private int executeStrategySwitch(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (strategyManager == null) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STRATEGY_UNAVAILABLE.key()), false);
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "name");
        // On success the reply shows current() after the switch, not the name as typed; an
        // unrecognised name returns 0 and echoes the input.
        if (strategyManager.switchTo(name)) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STRATEGY_SWITCHED.key(), strategyManager.current()), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_STRATEGY_UNKNOWN.key(), name), false);
        return 0;
    }

    private int executeTrafficPanel(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Entity commandSenderEntity = source.getEntity();
        // Console and other non-player senders get the traffic table in chat. A player instead
        // receives a packet that opens the client panel, and gets no chat reply.
        if (!(commandSenderEntity instanceof ServerPlayer player)) {
            printTraffic(source, ServerTrafficMonitor.snapshotPlayers());
            return 1;
        }
        MultiRouteNetwork.sendToPlayer(new TrafficPanelOpenMessage(), player);
        return 1;
    }

    private int executeOverlayToggle(CommandContext<CommandSourceStack> ctx, boolean enable) {
        CommandSourceStack source = ctx.getSource();
        Entity commandSenderEntity = source.getEntity();
        // Overlay toggling needs a player to send the packet to; any other sender gets the
        // traffic-empty message and 0.
        if (!(commandSenderEntity instanceof ServerPlayer player)) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_TRAFFIC_EMPTY.key()), false);
            return 0;
        }
        MultiRouteNetwork.sendToPlayer(new TrafficOverlayToggleMessage(enable), player);
        if (enable) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_TRAFFIC_OVERLAY_SHOW.key()), false);
        } else {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_TRAFFIC_OVERLAY_HIDE.key()), false);
        }
        return 1;
    }

    /**
     * Builds one chat line per sample after a header, or a single empty message when there are no
     * samples.
     */
    private void printTraffic(CommandSourceStack source, List<ServerTrafficMonitor.PlayerTrafficSample> samples) {
        if (samples.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_TRAFFIC_EMPTY.key()), false);
            return;
        }
        source.sendSuccess(() -> Component.translatable(I18nKey.COMMAND_TRAFFIC_HEADER.key()), false);
        for (ServerTrafficMonitor.PlayerTrafficSample sample : samples) {
            // Samples with no endpoint id are shown as "-".
            String endpoint = sample.getEndpointId() == null ? "-" : sample.getEndpointId();
            source.sendSuccess(() -> Component.translatable(
                    I18nKey.COMMAND_TRAFFIC_ENTRY.key(),
                    sample.getPlayerName(),
                    endpoint,
                    formatMbps(sample.getCurrentBytesPerSecond()),
                    formatMbps(sample.getAverageBytesPerSecond()),
                    formatBytes(sample.getTotalBytes())
            ), false);
        }
    }

    private static String formatMbps(double bytesPerSecond) {
        // Converts bytes per second to megabits per second in decimal units: for example, 125000
        // B/s times 8 is 1,000,000 bits, which prints as "1.000". Locale.US keeps the decimal
        // point a dot on every server locale.
        double mbps = bytesPerSecond * 8.0 / 1_000_000.0;
        return String.format(Locale.US, "%.3f", mbps);
    }

    private static String formatBytes(long bytes) {
        // Uses binary steps of 1024. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and
        // 5242880 gives "5.00 MB"; anything of 1024 MB or more is printed in GB.
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.US, "%.2f MB", mb);
        }
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    /**
     * 端点集合变化后触发玩家计数校准。
     */
    private void triggerRecalibration() {
        // A null recalibrator makes this a no-op, so remove and reload still work without one.
        if (recalibrator == null) {
            return;
        }
        // The ids are collected from a fresh snapshot taken after the change, so the recalibrator
        // receives the current set. Null entries in that snapshot are skipped rather than passed
        // on.
        List<String> addressIds = new ArrayList<>();
        for (Endpoint endpoint : store.snapshot()) {
            if (endpoint == null) {
                continue;
            }
            addressIds.add(endpoint.getId());
        }
        // The whole current id list is handed over in one call, even when only one endpoint
        // changed.
        recalibrator.recalibrate(addressIds);
    }
}
