/*
 * Runs after vanilla's channel initializer finishes so that every new server-side connection
 * channel also gets the pre-entry handler from PreEntryRuntime. A failure is logged and the
 * channel keeps its vanilla pipeline.
 */
package com.ixrevik.multiroute.forge.core.mixin;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.network.PreEntryRuntime;

import io.netty.channel.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 注入预进入 Handler。
 */
@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1")
public abstract class MixinServerConnectionListener {

    /**
     * remap = false because initChannel is a Netty method name, not a Minecraft-mapped one.
     */
    @Inject(method = "initChannel", at = @At("TAIL"), remap = false)
    private void multiroute$injectPreEntry(Channel channel, CallbackInfo ci) {
        try {
            ForgeLogUtils.info("[MultiRoute][MIXIN] ServerConnectionListener.initChannel 注入命中，安装预进入 Handler");
            PreEntryRuntime.inject(channel);
        } catch (Throwable t) {
            ForgeLogUtils.error("[MultiRoute][MIXIN] 预进入 Handler 注入失败", t);
        }
    }
}
