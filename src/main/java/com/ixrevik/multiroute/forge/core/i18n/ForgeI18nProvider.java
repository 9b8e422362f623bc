/*
 * Implements the shared translation provider through the client's I18n lookup on the key's string
 * form, returning an empty string for a null key.
 */
package com.ixrevik.multiroute.forge.core.i18n;

import com.ixrevik.multiroute.common.i18n.I18nKey;
import com.ixrevik.multiroute.common.i18n.II18nProvider;

import net.minecraft.client.resources.language.I18n;

/**
 * 基于 Minecraft I18n 的实现。
 */
public final class ForgeI18nProvider implements II18nProvider {
    @Override
    public String translate(I18nKey key, Object... args) {
        if (key == null) {
            return "";
        }
        return I18n.get(key.key(), args);
    }
}
