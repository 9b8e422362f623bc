package com.ixrevik.multiroute.forge.core.platform.client;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Minecraft 客户端实例访问器 - Forge 实现
 * <p>
 * 封装对 Minecraft 客户端单例的访问操作。
 * 使用 Forge Minecraft 的 getInstance() 方法获取单例
 * Minecraft 实例。
 * </p>
 */
public final class ForgeMinecraftInstance {

    private ForgeMinecraftInstance() {
    }

    /**
     * 获取 Minecraft 客户端实例
     * <p>
     * 调用 Forge 的 {@link Minecraft#getInstance()} 方法获取客户端实例。
     * </p>
     *
     * @return Minecraft 客户端实例
     */
    public static Minecraft get() {
        return Minecraft.getInstance();
    }

    /**
     * 直接设置 Minecraft 的当前屏幕
     * <p>
     * 调用 Minecraft 的 {@link Minecraft#setScreen(Screen)} 方法。
     * 屏幕对象必须是 Forge 的 {@link Screen} 类；为 null 时关闭当前屏幕。
     * </p>
     *
     * @param screen 要显示的屏幕对象
     * @throws IllegalArgumentException 如果 screen 非 null 但非 Screen 类型
     */
    public static void displayScreen(Object screen) {
        // Null is checked first because instanceof would reject it and throw, while null is the
        // allowed way to close the current screen.
        if (screen == null) {
            Minecraft.getInstance().setScreen(null);
            return;
        }
        if (!(screen instanceof Screen)) {
            throw new IllegalArgumentException("screen 必须是 Screen 类型");
        }
        // Only non-null switches are logged.
        ForgeLogUtils.info("[MultiRoute] displayScreen 切换到: {}", screen.getClass().getName());
        Minecraft.getInstance().setScreen((Screen) screen);
    }
}
