/*
 * Translates a key through a Minecraft translatable component and returns its plain string, giving
 * an empty string for a null key.
 */
package com.ixrevik.multiroute.forge.common.util;

import net.minecraft.network.chat.Component;

/**
 * 1.21.1 MC 组件（Component）翻译适配。
 */
public final class ForgeTextHelper {
    private ForgeTextHelper() {}

    /**
     * 按 Minecraft 组件方式翻译。
     */
    public static String translate(String key, Object... args) {
        if (key == null) {
            return "";
        }
        return Component.translatable(key, args).getString();
    }
}
