/*
 * Client-side setup for the Forge lifecycle. preInit builds one ForgePlatformAdapter and gives it
 * an endpoint store loaded from multiroute/client-endpoints.json under the mod config directory.
 * It then shares that adapter with the event handler on the Forge event bus and with
 * ForgeConnectInterceptor, puts a ForgeClientNetworkHandler on the FML bus and registers
 * TrafficOverlay. postInit passes the Minecraft instance to
 * ForgeServerListScanner.normalizeServerNames. Neither override calls the CommonProxy version, so
 * its log line is not written on the client.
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

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * 客户端代理，负责多入口客户端 UI 和网络频道的初始化。
 */
@SideOnly(Side.CLIENT)
public final class ClientProxy extends CommonProxy {

    @Override
    @SideOnly(Side.CLIENT)
    public void preInit(FMLPreInitializationEvent event) {
        ForgePlatformAdapter adapter = new ForgePlatformAdapter();
        File configFile = new File(event.getModConfigurationDirectory(), "multiroute/client-endpoints.json");
        ForgeClientEndpointStore store = new ForgeClientEndpointStore(configFile);
        // load() runs here, before the adapter, the handler and the interceptor are built on this
        // store.
        store.load();
        adapter.setClientEndpointStore(store);
        ForgeEventHandler handler = new ForgeEventHandler(adapter);
        MinecraftForge.EVENT_BUS.register(handler);
        // 初始化统一连接入口拦截器（coremod 注入的代码会回调 ForgeConnectInterceptor.intercept(...)）
        ForgeConnectInterceptor.initialize(adapter, handler.getFlow());
        ForgeLogUtils.info("[MultiRoute] ForgeEventHandler \u5df2\u6ce8\u518c\u5230 EVENT_BUS");
        ForgeLogUtils.info("[MultiRoute] ForgeConnectInterceptor \u5df2\u521d\u59cb\u5316\uff08\u7edf\u4e00\u8fde\u63a5\u5165\u53e3\uff09");
        // FMLCommonHandler's bus, separate from MinecraftForge.EVENT_BUS used above.
        FMLCommonHandler.instance().bus().register(new ForgeClientNetworkHandler());
        ForgeLogUtils.info("[MultiRoute] ForgeClientNetworkHandler \u5df2\u6ce8\u518c\u5230 FML \u4e8b\u4ef6\u603b\u7ebf");
        // 注册客户端悬浮窗覆盖层
        TrafficOverlay.register();
        ForgeLogUtils.info("[MultiRoute] TrafficOverlay \u5df2\u6ce8\u518c");
    }

    /**
     * Runs the server-name pass once, at post-initialization, on the instance from
     * ForgeMinecraftInstance.get().
     */
    @Override
    @SideOnly(Side.CLIENT)
    public void postInit(FMLPostInitializationEvent event) {
        // 扫描 servers.dat 并处理重名服务器
        ForgeServerListScanner.normalizeServerNames(ForgeMinecraftInstance.get());
        ForgeLogUtils.info("[MultiRoute] \u5df2\u626b\u63cf servers.dat \u5e76\u5904\u7406\u91cd\u540d\u670d\u52a1\u5668");
    }
}
