package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.common.business.preentry.PreEntryFallbackEngine;
import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;

import net.minecraft.client.gui.screens.Screen;

/**
 * 连接回退追踪器
 * <p>
 * 将一轮预进入流程的回退状态收敛为单个静态持有者，提供显式读写接口。
 * </p>
 * <b>状态字段：</b>
 * <ul>
 *   <li>{@code engine} — 当前回退引擎实例</li>
 *   <li>{@code parentScreen} — 连接失败时返回的父屏幕</li>
 *   <li>{@code flowContext} — 当前预进入流程上下文</li>
 * </ul>
 * <b>线程语义：</b>字段未做同步，应在客户端主线程调用。
 */
public final class ForgeConnectionTracker {

    /**
     * beginFlow sets all three together and reset clears them together. A new beginFlow replaces
     * the previous round without a reset.
     */
    private static PreEntryFallbackEngine engine;
    private static Screen parentScreen;
    private static PreEntryFlowContext flowContext;

    private ForgeConnectionTracker() {
    }

    /**
     * 记录一轮预进入流程的关键状态，由托管连接拦截器在启动新流程时设置
     *
     * @param engine       回退引擎
     * @param parentScreen 父屏幕（连接失败时返回）
     * @param flowContext  预进入流程上下文
     */
    public static void beginFlow(PreEntryFallbackEngine engine, Screen parentScreen, PreEntryFlowContext flowContext) {
        ForgeConnectionTracker.engine = engine;
        ForgeConnectionTracker.parentScreen = parentScreen;
        ForgeConnectionTracker.flowContext = flowContext;
    }

    /**
     * 获取当前回退引擎
     *
     * @return 回退引擎，如无活动流程则返回 null
     */
    public static PreEntryFallbackEngine engine() {
        return engine;
    }

    /**
     * 获取父屏幕
     *
     * @return 父屏幕，如无活动流程则返回 null
     */
    public static Screen getParentScreen() {
        return parentScreen;
    }

    /**
     * 获取当前预进入流程上下文
     *
     * @return 流程上下文，如无活动流程则返回 null
     */
    public static PreEntryFlowContext flowContext() {
        return flowContext;
    }

    /**
     * 从当前回退引擎消费端点 ID
     *
     * @return 端点 ID，如无活动引擎则返回 null
     */
    public static String consumeEndpointId() {
        // Gives null when no round is active; otherwise the engine decides what is returned.
        return engine != null ? engine.consumeEndpointId() : null;
    }

    /**
     * 重置所有状态
     */
    public static void reset() {
        engine = null;
        parentScreen = null;
        flowContext = null;
    }
}
