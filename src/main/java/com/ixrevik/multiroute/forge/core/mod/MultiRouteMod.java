/*
 * Common entry point that registers network payloads and builds the server-side services. Server
 * start and command registration both call ensureServerInitialized, which builds the object graph
 * once per server run. That graph is the endpoint store, player tracker, recalibrator, both
 * recommendation strategies, PreEntryService, strategy manager, PreEntryRuntime, command adapter
 * and player event handler. serverStopping unregisters, clears and nulls them so a later server
 * start rebuilds everything from the config file.
 */
package com.ixrevik.multiroute.forge.core.mod;

import com.ixrevik.multiroute.common.business.preentry.PreEntryService;
import com.ixrevik.multiroute.common.business.recommendation.RecommendationStrategy;
import com.ixrevik.multiroute.common.business.recommendation.ScoringRecommendationStrategy;
import com.ixrevik.multiroute.common.business.recommendation.TrafficAwareRecommendationStrategy;
import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.common.business.statistics.PlayerCountRecalibrator;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.network.MultiRouteNetwork;
import com.ixrevik.multiroute.forge.core.network.PreEntryRuntime;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointLoadProvider;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointProbe;
import com.ixrevik.multiroute.forge.core.platform.server.ForgeEndpointStore;
import com.ixrevik.multiroute.forge.server.command.MultiRouteCommandBrigadierAdapter;
import com.ixrevik.multiroute.forge.server.event.ServerPlayerEventHandler;

import java.io.File;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * NeoForge 1.21.1 服务端入口。
 */
@Mod(MultiRouteMod.MOD_ID)
public final class MultiRouteMod {

    public static final String MOD_ID = "multiroute";
    /**
     * These version and loader identifiers are handed to PreEntryRuntime.initialize.
     */
    public static final String MOD_VERSION = "0.1.0";
    public static final String MINECRAFT_VERSION = "1.21.1";
    public static final String LOADER_TYPE = "NEOFORGE";

    /**
     * All of these are null between server runs and are assigned together by
     * ensureServerInitialized.
     */
    private ActivePlayerTracker playerTracker;
    private ServerPlayerEventHandler playerEventHandler;
    private ForgeEndpointStore endpointStore;
    private PlayerCountRecalibrator recalibrator;
    private RecommendationStrategyManager strategyManager;
    private MultiRouteCommandBrigadierAdapter commandAdapter;

    public MultiRouteMod(IEventBus modBus) {
        modBus.addListener(this::commonSetup);
        modBus.addListener(this::registerPayloadHandlers);
        NeoForge.EVENT_BUS.addListener(this::serverStarting);
        NeoForge.EVENT_BUS.addListener(this::serverStopping);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
    }

    private void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under registrar version "1".
        MultiRouteNetwork.register(event.registrar("1"));
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        ForgeLogUtils.info("[MultiRoute] commonSetup (NeoForge 1.21.1) 开始执行");
        MultiRouteNetwork.register();
    }

    @SubscribeEvent
    public void serverStarting(ServerStartingEvent event) {
        ensureServerInitialized();
        ForgeLogUtils.info("[MultiRoute] 服务端启动完成，服务={}", event.getServer());
    }

    private void ensureServerInitialized() {
        // commandAdapter doubles as the initialized flag, so whichever of RegisterCommandsEvent
        // and ServerStartingEvent fires first does the build and the other returns here.
        if (commandAdapter != null) return;

        // A relative path, resolved against the process working directory.
        File configFile = new File("serverconfig/multiroute/endpoints.json");
        endpointStore = new ForgeEndpointStore(configFile);
        endpointStore.load();

        playerTracker = new ActivePlayerTracker();
        recalibrator = new PlayerCountRecalibrator(playerTracker);

        // The same traffic strategy instance goes to PreEntryService as its starting strategy and
        // to the manager, which also starts on "traffic", so the two agree from the outset.
        RecommendationStrategy trafficStrategy = new TrafficAwareRecommendationStrategy(new ForgeEndpointLoadProvider());
        RecommendationStrategy scoringStrategy = new ScoringRecommendationStrategy();
        PreEntryService preEntryService = new PreEntryService(
                trafficStrategy,
                recalibrator,
                playerTracker,
                new ForgeEndpointProbe()
        );
        strategyManager = new RecommendationStrategyManager(preEntryService, scoringStrategy, trafficStrategy);

        PreEntryRuntime.initialize(endpointStore, preEntryService, MOD_VERSION, MINECRAFT_VERSION, LOADER_TYPE);
        PreEntryRuntime.setPlayerTracker(playerTracker);

        commandAdapter = new MultiRouteCommandBrigadierAdapter(endpointStore, recalibrator, playerTracker);
        commandAdapter.setStrategyManager(strategyManager);

        playerEventHandler = new ServerPlayerEventHandler(playerTracker);
        // Registered on the game bus here and unregistered in serverStopping, so each server run
        // has exactly one registration.
        NeoForge.EVENT_BUS.register(playerEventHandler);
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        // The handler is unregistered before the tracker it was built with is cleared and dropped.
        if (playerEventHandler != null) {
            NeoForge.EVENT_BUS.unregister(playerEventHandler);
            playerEventHandler = null;
        }
        if (playerTracker != null) {
            playerTracker.clear();
            playerTracker = null;
        }
        PreEntryRuntime.clear();
        endpointStore = null;
        recalibrator = null;
        strategyManager = null;
        // Nulling commandAdapter re-arms ensureServerInitialized for the next server start.
        commandAdapter = null;
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Commands can register before ServerStartingEvent, so the services are built here too if
        // needed.
        ensureServerInitialized();
        if (commandAdapter != null) {
            commandAdapter.register(event.getDispatcher());
            ForgeLogUtils.info("[MultiRoute] Brigadier 命令注册完成：/multiroute");
        }
    }
}
