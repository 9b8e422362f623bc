/*
 * Implements a server command whose first argument, lowercased, selects one of thirteen words
 * routed to private handlers. Those handlers validate the remaining arguments, read or change a
 * ForgeEndpointStore, and answer with TextComponentTranslation keys from I18nKey. The remove and
 * reload handlers then call triggerRecalibration, which passes every endpoint id in a fresh store
 * snapshot to the optional PlayerCountRecalibrator. Status figures come from an optional
 * ActivePlayerTracker, and the strategy word needs setStrategyManager to have been called. The
 * traffic word either sends a network message to a player sender or prints ServerTrafficMonitor
 * samples, and a completion method offers candidate words per argument position.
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

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * {@link CommandBase} subclass providing the {@code /multiroute}
 * management command tree for the Forge server runtime.
 *
 * <p>
 * User-visible messages are delivered through
 * {@link TextComponentTranslation} with keys exposed by
 * {@link I18nKey}.
 * </p>
 */
public final class MultiRouteCommand extends CommandBase {

    /**
     * Required: the constructor rejects null, so every handler calls it without a check.
     */
    private final ForgeEndpointStore store;
    /**
     * May be null; triggerRecalibration then returns early, so remove and reload still succeed
     * without recalibration.
     */
    private final PlayerCountRecalibrator recalibrator;
    /**
     * May be null; status then reports 0 for the total, unassigned and per-endpoint active counts.
     */
    private final ActivePlayerTracker playerTracker;
    /**
     * Not final and not a constructor argument, so it stays null until setStrategyManager runs.
     * handleStrategy reads it on each call, so setting it later takes effect on the next command.
     */
    private RecommendationStrategyManager strategyManager;

    /**
     * Construct the command bound to the provided store and optional
     * recalibrator/player tracker.
     *
     * @param store        the backing endpoint store.
     * @param recalibrator the recalibrator invoked after mutations
     *                     (or {@code null} to skip).
     * @param playerTracker the tracker used by {@code /multiroute status}
     *                      (or {@code null} to skip).
     */
    public MultiRouteCommand(ForgeEndpointStore store,
            PlayerCountRecalibrator recalibrator,
            ActivePlayerTracker playerTracker) {
        // Only the store is checked here; the other two collaborators are allowed to be null.
        if (store == null) {
            throw new IllegalArgumentException("端点存储不能为空");
        }
        this.store = store;
        this.recalibrator = recalibrator;
        this.playerTracker = playerTracker;
    }

    /**
     * Provide a {@link RecommendationStrategyManager} so the {@code
     * /multiroute strategy} subcommand can show/switch the active
     * strategy. Optional; when unset the subcommand reports that
     * strategy management is unavailable.
     *
     * @param strategyManager the strategy manager, or {@code null}.
     */
    public void setStrategyManager(RecommendationStrategyManager strategyManager) {
        // Passing null again makes the strategy word fall back to the unavailable reply.
        this.strategyManager = strategyManager;
    }

    @Override
    public String func_71517_b() {
        return "multiroute";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // A literal usage text listing nine words and a generic placeholder, separate from the
        // I18nKey messages the handlers send.
        return "/multiroute <add|remove|list|status|enable|disable|set|reload|help> [参数]";
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // With no arguments only the usage key is sent and nothing is read or changed.
        if (args.length < 1) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_USAGE.key()));
            return;
        }
        // Lowercasing makes the word case-insensitive, so "LIST" and "List" both reach handleList.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "add":
                handleAdd(sender, args);
                break;
            case "remove":
                handleRemove(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "status":
            // status, stats and info are aliases that share one handler.
            case "stats":
            case "info":
                handleStatus(sender);
                break;
            case "enable":
                handleEnable(sender, args);
                break;
            case "disable":
                handleDisable(sender, args);
                break;
            case "set":
                handleSet(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "strategy":
                handleStrategy(sender, args);
                break;
            case "traffic":
                handleTraffic(sender, args);
                break;
            case "help":
                handleHelp(sender);
                break;
            default:
                // Unknown words are echoed as typed in args[0], not lowercased, followed by the
                // usage key.
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_UNKNOWN.key(), args[0]));
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_USAGE.key()));
                break;
        }
    }

    /** {@code /multiroute add <host> <port> [带宽类型] [maxMbps]}. */
    private void handleAdd(ICommandSender sender, String[] args) {
        // Host and port are both required; with fewer than three arguments the add usage key is
        // sent before anything is parsed.
        if (args.length < 3) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_USAGE.key()));
            return;
        }
        // The host is taken as given, with no format check here.
        String host = args[1];
        int port;
        try {
            // A non-numeric port such as "abc" stops the add with the not-a-number key, which
            // echoes the raw text.
            port = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_PORT_NAN.key(), args[2]));
            return;
        }
        // Example: 0 and 70000 are rejected, while 1 and 65535 pass.
        if (port < 1 || port > 65535) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_PORT_RANGE.key()));
            return;
        }
        // Without a fourth argument the endpoint gets Endpoint.DEFAULT_BANDWIDTH_TYPE.
        BandwidthType bt = Endpoint.DEFAULT_BANDWIDTH_TYPE;
        if (args.length >= 4) {
            bt = BandwidthType.fromName(args[3]);
            // A null result from fromName counts as an invalid bandwidth name and aborts the add.
            if (bt == null) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_BANDWIDTH_INVALID.key()));
                return;
            }
        }
        // Zero is used when maxMbps is omitted. An explicit 0 is also accepted, since only
        // negatives are rejected.
        int maxMbps = 0;
        if (args.length >= 5) {
            try {
                maxMbps = Integer.parseInt(args[4]);
            } catch (NumberFormatException ex) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_MBPS_NAN.key(), args[4]));
                return;
            }
            if (maxMbps < 0) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ADD_MBPS_NEGATIVE.key()));
                return;
            }
        }
        // Arguments beyond the fifth are ignored. The store is changed only after every check
        // above has passed.
        store.add(host, port, bt, maxMbps);
        // The success message reports the resolved bandwidth name, so an omitted type shows the
        // default.
        sender.func_145747_a(new TextComponentTranslation(
                I18nKey.COMMAND_ADD_SUCCESS.key(), host, port, bt.name(), maxMbps));
    }

    /** {@code /multiroute remove <地址id>}. */
    private void handleRemove(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_REMOVE_USAGE.key()));
            return;
        }
        String id = args[1];
        // A true result from remove selects the success key and leads to recalibration; false
        // selects the not-found key.
        boolean removed = store.remove(id);
        if (removed) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_REMOVE_SUCCESS.key(), id));
            // Recalibration runs after the success message, and its snapshot no longer holds the
            // removed id.
            triggerRecalibration();
        } else {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_REMOVE_NOT_FOUND.key(), id));
        }
    }

    /** {@code /multiroute list}. */
    private void handleList(ICommandSender sender) {
        // Entries appear in the order snapshot returns them, and the header carries their count.
        List<Endpoint> endpoints = store.snapshot();
        if (endpoints.isEmpty()) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_LIST_EMPTY.key()));
            return;
        }
        sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_LIST_HEADER.key(), endpoints.size()));
        for (Endpoint e : endpoints) {
            // ENABLED and DISABLED are fixed strings passed as message arguments; they are not
            // translated themselves.
            String status = e.isEnabled() ? "ENABLED" : "DISABLED";
            // A null bandwidth type is shown as "-" instead of being dereferenced.
            String bt = e.getBandwidthType() != null ? e.getBandwidthType().name() : "-";
            sender.func_145747_a(new TextComponentTranslation(
                    I18nKey.COMMAND_LIST_ENTRY.key(),
                    e.getId(), e.getHost(), e.getPort(),
                    e.getOrder(), bt, e.getMaxMbps(), status));
        }
    }

    /** {@code /multiroute status}. */
    private void handleStatus(ICommandSender sender) {
        List<Endpoint> endpoints = store.snapshot();
        // Both counters fall back to 0 when no tracker was given, so the output has the same shape
        // either way.
        int total = playerTracker != null ? playerTracker.totalCount() : 0;
        int unassigned = playerTracker != null ? playerTracker.unassignedCount() : 0;
        sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_STATUS_HEADER.key()));
        sender.func_145747_a(new TextComponentTranslation(
                I18nKey.COMMAND_STATUS_TOTAL.key(), total, unassigned));
        sender.func_145747_a(new TextComponentTranslation(
                I18nKey.COMMAND_STATUS_COUNT.key(), endpoints.size()));
        // The total and count lines are sent before this check, so an empty store still shows the
        // header and player totals.
        if (endpoints.isEmpty()) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_STATUS_EMPTY.key()));
            return;
        }
        for (Endpoint e : endpoints) {
            // Active players are looked up by each endpoint's id.
            int active = playerTracker != null ? playerTracker.count(e.getId()) : 0;
            String status = e.isEnabled() ? "ENABLED" : "DISABLED";
            String bt = e.getBandwidthType() != null ? e.getBandwidthType().name() : "-";
            String health = e.getHealthState() != null ? e.getHealthState().name() : "-";
            // RECOMMENDABLE needs the endpoint to be both enabled and allowed for recommendation.
            // A disabled endpoint shows HIDDEN even when recommendation is allowed.
            String rec = e.isEnabled() && e.isAllowRecommendation() ? "RECOMMENDABLE" : "HIDDEN";
            sender.func_145747_a(new TextComponentTranslation(
                    I18nKey.COMMAND_STATUS_ENTRY.key(),
                    e.getId(), e.getHost(), e.getPort(),
                    status, e.getOrder(), bt, e.getMaxMbps(),
                    active, health, rec));
        }
    }

    /** {@code /multiroute enable <地址id>}. */
    private void handleEnable(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ENABLE_USAGE.key()));
            return;
        }
        String id = args[1];
        // A false result is reported with the not-found key. Enabling does not call
        // triggerRecalibration.
        boolean ok = store.setEnabled(id, true);
        if (ok) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ENABLE_SUCCESS.key(), id));
        } else {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_ENABLE_NOT_FOUND.key(), id));
        }
    }

    /** {@code /multiroute disable <地址id>}. */
    private void handleDisable(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_DISABLE_USAGE.key()));
            return;
        }
        String id = args[1];
        // Mirrors handleEnable with false, and a false result selects the disable not-found key.
        boolean ok = store.setEnabled(id, false);
        if (ok) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_DISABLE_SUCCESS.key(), id));
        } else {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_DISABLE_NOT_FOUND.key(), id));
        }
    }

    /** {@code /multiroute set <id> <field> <value>}. */
    private void handleSet(ICommandSender sender, String[] args) {
        // Id, field and value are all required; with only three arguments the set usage key is
        // sent.
        if (args.length < 4) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_USAGE.key()));
            return;
        }
        String id = args[1];
        // The field name is lowercased, so "bandwidthType" as offered by completion and
        // "BANDWIDTHTYPE" both match.
        String field = args[2].toLowerCase();
        if ("bandwidthtype".equals(field)) {
            // The value is checked before the store is touched. An invalid type given with an
            // unknown id therefore reports the invalid type, not the missing id.
            BandwidthType bt = BandwidthType.fromName(args[3]);
            if (bt == null) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_BANDWIDTH_INVALID.key()));
                return;
            }
            boolean ok = store.setBandwidthType(id, bt);
            if (ok) {
                sender.func_145747_a(new TextComponentTranslation(
                        I18nKey.COMMAND_SET_BANDWIDTH_SUCCESS.key(), id, bt.name()));
            } else {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_BANDWIDTH_NOT_FOUND.key(), id));
            }
        } else if ("maxmbps".equals(field)) {
            int mbps;
            try {
                mbps = Integer.parseInt(args[3]);
            } catch (NumberFormatException ex) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_MBPS_NAN.key(), args[3]));
                return;
            }
            // Same bounds as add: 0 is allowed and negatives are rejected. Values outside int
            // range already failed above as not-a-number, because parseInt throws on overflow.
            if (mbps < 0) {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_MBPS_NEGATIVE.key()));
                return;
            }
            boolean ok = store.setMaxMbps(id, mbps);
            if (ok) {
                sender.func_145747_a(new TextComponentTranslation(
                        I18nKey.COMMAND_SET_MBPS_SUCCESS.key(), id, mbps));
            } else {
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_MBPS_NOT_FOUND.key(), id));
            }
        } else {
            // The unknown-field reply echoes the original spelling from args[2].
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_SET_UNKNOWN_FIELD.key(), args[2]));
        }
    }

    /** {@code /multiroute reload}. */
    private void handleReload(ICommandSender sender) {
        // load runs before snapshot, so the reported count reflects the reloaded contents, and
        // recalibration then uses those ids.
        store.load();
        List<Endpoint> endpoints = store.snapshot();
        sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_RELOAD_SUCCESS.key(), endpoints.size()));
        triggerRecalibration();
    }

    /** {@code /multiroute strategy [name]} — show or switch the
     *  recommendation strategy at runtime. */
    private void handleStrategy(ICommandSender sender, String[] args) {
        // Checked first, so even asking for the current name needs a manager.
        if (strategyManager == null) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_STRATEGY_UNAVAILABLE.key()));
            return;
        }
        if (args.length < 2) {
            // With no name given, only the current strategy is reported and nothing changes.
            sender.func_145747_a(new TextComponentTranslation(
                    I18nKey.COMMAND_STRATEGY_CURRENT.key(), strategyManager.current()));
            return;
        }
        String name = args[1];
        // The boolean from switchTo selects the reply. On success the message shows current()
        // after the switch, not the typed name.
        if (strategyManager.switchTo(name)) {
            sender.func_145747_a(new TextComponentTranslation(
                    I18nKey.COMMAND_STRATEGY_SWITCHED.key(), strategyManager.current()));
        } else {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_STRATEGY_UNKNOWN.key(), name));
        }
    }

    /** {@code /multiroute traffic [show|on|hide|off]} — open the traffic panel,
     *  toggle the in-game overlay, or (for non-players) print a snapshot. */
    private void handleTraffic(ICommandSender sender, String[] args) {
        // The entity is taken from the sender only to decide whether network messages can be
        // targeted at a player.
        net.minecraft.entity.Entity commandSenderEntity = sender == null ? null : sender.func_174793_f();
        // Any sender whose entity is not an EntityPlayerMP gets a text snapshot instead, because
        // the channel messages below need a player target.
        if (!(commandSenderEntity instanceof net.minecraft.entity.player.EntityPlayerMP)) {
            printTraffic(sender, ServerTrafficMonitor.snapshotPlayers());
            return;
        }
        net.minecraft.entity.player.EntityPlayerMP player =
                (net.minecraft.entity.player.EntityPlayerMP) commandSenderEntity;
        // show/on and hide/off are matched case-insensitively. Any other second word, or none at
        // all, falls through to opening the panel.
        if (args.length >= 2) {
            String sub = args[1].toLowerCase();
            if ("show".equals(sub) || "on".equals(sub)) {
                // Sends the toggle with true to that player only, then confirms to the sender.
                MultiRouteNetwork.CHANNEL.sendTo(new TrafficOverlayToggleMessage(true), player);
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_TRAFFIC_OVERLAY_SHOW.key()));
                return;
            }
            if ("hide".equals(sub) || "off".equals(sub)) {
                MultiRouteNetwork.CHANNEL.sendTo(new TrafficOverlayToggleMessage(false), player);
                sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_TRAFFIC_OVERLAY_HIDE.key()));
                return;
            }
        }
        // Opening the panel sends no chat reply to the sender.
        MultiRouteNetwork.CHANNEL.sendTo(new TrafficPanelOpenMessage(), player);
    }

    private void printTraffic(ICommandSender sender, List<ServerTrafficMonitor.PlayerTrafficSample> samples) {
        // An empty sample list produces a single line with the empty key.
        if (samples.isEmpty()) {
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_TRAFFIC_EMPTY.key()));
            return;
        }
        sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_TRAFFIC_HEADER.key()));
        for (ServerTrafficMonitor.PlayerTrafficSample s : samples) {
            // Samples without an endpoint id are shown with "-".
            String endpoint = s.getEndpointId() == null ? "-" : s.getEndpointId();
            sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_TRAFFIC_ENTRY.key(),
                    s.getPlayerName(), endpoint,
                    formatMbps(s.getCurrentBytesPerSecond()),
                    formatMbps(s.getAverageBytesPerSecond()),
                    formatBytes(s.getTotalBytes())));
        }
    }

    /** Convert bytes/sec to a Mbps string with three decimals. */
    private static String formatMbps(double bytesPerSecond) {
        // Bytes per second times 8 gives bits, and dividing by 1,000,000 gives decimal megabits.
        // For example, 125000 B/s becomes "1.000" and 62500 becomes "0.500".
        double mbps = bytesPerSecond * 8.0 / 1_000_000.0;
        // Locale.US fixes the decimal separator as "." whatever the server's default locale is.
        return String.format(java.util.Locale.US, "%.3f", mbps);
    }

    /**
     * Steps through 1024-based units: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives
     * "5.00 MB", and anything from 1024 MB up is shown in GB.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format(java.util.Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format(java.util.Locale.US, "%.2f MB", mb);
        return String.format(java.util.Locale.US, "%.2f GB", mb / 1024.0);
    }

    /** {@code /multiroute help}. */
    private void handleHelp(ICommandSender sender) {
        sender.func_145747_a(new TextComponentTranslation(I18nKey.COMMAND_HELP.key()));
    }

    private void triggerRecalibration() {
        if (recalibrator == null) {
            return;
        }
        // Ids come from a fresh snapshot, so the recalibrator sees the set after the change; null
        // entries are skipped.
        java.util.List<String> addressIds = new java.util.ArrayList<>();
        for (Endpoint e : store.snapshot()) {
            if (e != null) {
                addressIds.add(e.getId());
            }
        }
        // The full id list is passed, not just the id that changed.
        recalibrator.recalibrate(addressIds);
    }

    @Override
    public java.util.List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
            String[] args, BlockPos targetPos) {
        // For the first argument, the same thirteen words the dispatch switch accepts, aliases
        // included, are passed with args to func_175762_a.
        if (args.length == 1) {
            java.util.List<String> subcommands = new java.util.ArrayList<>();
            subcommands.add("add");
            subcommands.add("remove");
            subcommands.add("list");
            subcommands.add("status");
            subcommands.add("stats");
            subcommands.add("info");
            subcommands.add("enable");
            subcommands.add("disable");
            subcommands.add("set");
            subcommands.add("reload");
            subcommands.add("strategy");
            subcommands.add("traffic");
            subcommands.add("help");
            return func_175762_a(args, subcommands);
        }
        // Lowercased so that later positions complete regardless of how the first word was typed.
        String sub = args[0].toLowerCase();
        // Second-argument completions per subcommand
        if (args.length == 2) {
            // Two fixed names are offered here; at execution only switchTo decides whether a name
            // is accepted.
            if ("strategy".equals(sub)) {
                java.util.List<String> names = new java.util.ArrayList<>();
                names.add("traffic");
                names.add("scoring");
                return func_175762_a(args, names);
            }
            // Only show and hide are offered, though handleTraffic also accepts on and off.
            if ("traffic".equals(sub)) {
                java.util.List<String> options = new java.util.ArrayList<>();
                options.add("show");
                options.add("hide");
                return func_175762_a(args, options);
            }
            // Ids are read from the store on each request, so completion follows adds and removes.
            if ("remove".equals(sub) || "enable".equals(sub) || "disable".equals(sub)
                    || "set".equals(sub)) {
                java.util.List<String> ids = new java.util.ArrayList<>();
                for (Endpoint e : store.snapshot()) {
                    ids.add(e.getId());
                }
                return func_175762_a(args, ids);
            }
        }
        if (args.length == 3) {
            if ("set".equals(sub)) {
                java.util.List<String> fields = new java.util.ArrayList<>();
                // Offered in camel case; handleSet lowercases the field, so either form works.
                fields.add("bandwidthType");
                fields.add("maxMbps");
                return func_175762_a(args, fields);
            }
        }
        if (args.length == 4) {
            // Bandwidth names are offered for set only when the third argument is the
            // bandwidthtype field, compared case-insensitively.
            if ("set".equals(sub) && "bandwidthtype".equals(args[2].toLowerCase())) {
                java.util.List<String> types = new java.util.ArrayList<>();
                types.add("SHARED");
                types.add("DEDICATED");
                return func_175762_a(args, types);
            }
            // For add, the fourth argument is the bandwidth type, so the same two names are
            // offered.
            if ("add".equals(sub)) {
                java.util.List<String> types = new java.util.ArrayList<>();
                types.add("SHARED");
                types.add("DEDICATED");
                return func_175762_a(args, types);
            }
        }
        // Any other position or subcommand gets an empty list.
        return new java.util.ArrayList<>();
    }
}
