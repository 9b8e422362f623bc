/*
 * Client-only entry point. Its constructor hooks the overlay's key bindings, GUI overlays and a
 * setup step onto the mod bus. Setup creates the platform adapter and loads the client endpoint
 * store from the game config directory. It then registers ForgeEventHandler and initializes
 * ForgeConnectInterceptor with the adapter and the handler's flow, the same interceptor the join
 * mixin calls. Last it registers the client network handler and the traffic overlay, and
 * normalizes the saved server list.
 */
package com.ixrevik.multiroute.forge.core.mod;

import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.network.ForgeClientNetworkHandler;
import com.ixrevik.multiroute.forge.core.platform.ForgePlatformAdapter;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeClientEndpointStore;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectInterceptor;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeServerListScanner;
import com.ixrevik.multiroute.forge.core.platform.event.ForgeEventHandler;

import java.io.File;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge 1.21.1 客户端入口。
 */
@Mod(value = MultiRouteMod.MOD_ID, dist = Dist.CLIENT)
public final class MultiRouteModClient {

    public MultiRouteModClient(IEventBus modBus) {
        modBus.addListener(TrafficOverlay::registerKeyBindings);
        modBus.addListener(TrafficOverlay::registerGuiOverlays);
        modBus.addListener(this::commonSetup);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        ForgePlatformAdapter adapter = new ForgePlatformAdapter();

        // Resolves to multiroute/client-endpoints.json inside the loader's config directory.
        File configFile = new File(FMLPaths.CONFIGDIR.get().toFile(), "multiroute/client-endpoints.json");
        ForgeClientEndpointStore clientEndpointStore = new ForgeClientEndpointStore(configFile);
        clientEndpointStore.load();
        // The store is attached before the adapter is handed to the event handler and the
        // interceptor.
        adapter.setClientEndpointStore(clientEndpointStore);

        ForgeEventHandler handler = new ForgeEventHandler(adapter);
        NeoForge.EVENT_BUS.register(handler);
        // This must come after the handler is built because it takes that handler's flow.
        ForgeConnectInterceptor.initialize(adapter, handler.getFlow());
        ForgeLogUtils.info("[MultiRoute] ForgeEventHandler 已注册到 EVENT_BUS");
        ForgeLogUtils.info("[MultiRoute] ForgeConnectInterceptor 已初始化（统一连接入口）");

        NeoForge.EVENT_BUS.register(new ForgeClientNetworkHandler());
        ForgeLogUtils.info("[MultiRoute] ForgeClientNetworkHandler 已注册");

        TrafficOverlay.register();
        ForgeLogUtils.info("[MultiRoute] TrafficOverlay 已注册");

        // Runs once at setup against the saved server list, renaming duplicate server names.
        ForgeServerListScanner.normalizeServerNames(ForgeMinecraftInstance.get());
        ForgeLogUtils.info("[MultiRoute] 已扫描 servers.dat 并处理重名服务器");
    }
}
