/*
 * Takes over a connection request that a connect hook passes in with the multiplayer screen and
 * the chosen server entry. It reads the entry's address and name, builds a PreEntryFlowContext,
 * and builds a fallback engine from the local endpoints stored under that server name. It records
 * both in ForgeConnectionTracker and then runs the pre-entry flow. initialize must run first;
 * until then it returns false so the vanilla connection goes ahead.
 */
package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlow;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;
import com.ixrevik.multiroute.common.platform.PlatformAdapter;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

/**
 * 托管连接拦截器入口
 * <p>
 * 提供统一入口 {@link #intercept}，在连接请求发生时接管连接并启动预进入流程。
 * </p>
 */
public final class ForgeConnectInterceptor {

    /**
     * Volatile, so values set by initialize on one thread are visible to intercept on another.
     */
    private static volatile PlatformAdapter adapter;
    private static volatile PreEntryFlow flow;

    private ForgeConnectInterceptor() {
    }

    /**
     * 初始化托管连接拦截器
     *
     * @param adapter 平台适配器实例
     * @param flow    预进入流程实例
     */
    public static void initialize(PlatformAdapter adapter, PreEntryFlow flow) {
        ForgeConnectInterceptor.adapter = adapter;
        ForgeConnectInterceptor.flow = flow;
    }

    /**
     * 构建回退引擎：
     * <p>
     * 按服务器名查询本地端点，以 {@code host:port} 形式连同原始地址交给
     * {@link PreEntryFallbackEngine}。
     * </p>
     *
     * @param adapter 平台适配器
     * @param ctx     预进入上下文
     * @return 构建好的回退引擎
     */
    private static PreEntryFallbackEngine buildFallbackEngine(PlatformAdapter adapter, PreEntryFlowContext ctx) {
        List<String> endpoints = new ArrayList<String>();
        IClientEndpointStore store = adapter.clientEndpointStore();
        String serverName = ctx.getOriginalServerName();
        // With no client store or no server name, the engine gets the original address and an
        // empty endpoint list.
        if (store != null && serverName != null) {
            List<ClientEndpoint> localEndpoints = store.findByServerName(serverName);
            for (ClientEndpoint ep : localEndpoints) {
                if (ep == null) {
                    continue;
                }
                // 用 host:port 作为端点标识
                endpoints.add(ep.getHost() + ":" + ep.getPort());
            }
        }
        // The original address is passed separately from the local endpoint list.
        return new PreEntryFallbackEngine(ctx.getOriginalAddress(), endpoints);
    }

    /**
     * 统一入口：拦截连接请求并启动预进入流程
     *
     * @param gui         多人游戏主界面 GUI
     * @param serverEntry 目标服务器条目
     * @return {@code true} 表示已接管连接（调用方应取消原版流程）；{@code false} 表示回退原版
     */
    public static boolean intercept(JoinMultiplayerScreen gui, ServerData serverEntry) {
        ForgeLogUtils.info("[MultiRoute][DEBUG] intercept 被调用 gui={} serverData={} adapter={} flow={}",
                gui != null, serverEntry != null, adapter != null, flow != null);

        if (adapter == null || flow == null) {
            ForgeLogUtils.warn("[MultiRoute][DEBUG] adapter 或 flow 未初始化，回退原版连接");
            // Returning false tells the caller to leave the vanilla flow untouched.
            return false;
        }

        if (gui == null || serverEntry == null) {
            ForgeLogUtils.warn("[MultiRoute][DEBUG] gui 或 serverData 为空，回退原版连接");
            return false;
        }

        String serverAddress = ForgeServerListAccessor.readServerAddress(serverEntry);
        String serverName = ForgeServerListAccessor.readServerName(serverEntry);

        // A blank address, e.g. "  ", also falls back, because the flow has nothing to connect to.
        if (serverAddress == null || serverAddress.trim().isEmpty()) {
            ForgeLogUtils.warn("[MultiRoute] 未读取到服务器地址，回退原版连接");
            return false;
        }

        ForgeLogUtils.info("[MultiRoute] 已拦截连接请求（统一入口），名称={}，地址={}", serverName, serverAddress);

        try {
            // A missing server name is replaced with a fixed placeholder before the context is
            // built.
            PreEntryFlowContext ctx = new PreEntryFlowContext(
                    gui,
                    serverEntry,
                    serverAddress,
                    serverName != null ? serverName : "Minecraft Server",
                    adapter.clientEndpointStore()
            );
            // Built after the context because it reads the server name and original address from
            // it.
            PreEntryFallbackEngine engine = buildFallbackEngine(adapter, ctx);

            // 记录回退引擎，供后续断开处理使用
            ForgeConnectionTracker.beginFlow(engine, gui, ctx);

            // The tracker is filled before execute so code running during or after the flow can
            // read the engine, screen and context.
            flow.execute(ctx);
        } catch (Throwable t) {
            ForgeLogUtils.error("[MultiRoute] 预进入流程失败", t);
            // Clears the tracker so a failed round does not leave its engine behind for later
            // disconnect handling.
            ForgeConnectionTracker.reset();
            try {
                // Wrapped in its own try, so a failure while navigating back cannot escape and the
                // method still returns true.
                adapter.clientBridge().returnToParent(gui);
            } catch (Throwable ignored) {
            }
        }

        // 无论流程成功与否，连接均已被接管
        return true;
    }
}
