/*
 * Hooks the start of the multiplayer screen's join so ForgeConnectInterceptor can take over the
 * connection. When it returns true the vanilla join is cancelled. When it returns false or throws,
 * the original join runs unchanged.
 */
package com.ixrevik.multiroute.forge.core.mixin;

import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeConnectInterceptor;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 拦截 JoinMultiplayerScreen.join。
 */
@Mixin(JoinMultiplayerScreen.class)
public abstract class MixinJoinMultiplayerScreen {

    /**
     * require = 1 makes mixin application fail loudly if the join method cannot be matched.
     */
    @Inject(method = "join", at = @At("HEAD"), cancellable = true, require = 1)
    private void multiroute$interceptJoin(ServerData serverData, CallbackInfo ci) {
        try {
            // The double cast is needed because the mixin class is not statically a
            // JoinMultiplayerScreen.
            final JoinMultiplayerScreen self = (JoinMultiplayerScreen) (Object) this;
            ForgeLogUtils.info("[MultiRoute][MIXIN] JoinMultiplayerScreen.join 拦截命中, serverData={}",
                    serverData != null ? serverData.ip : "null");
            boolean intercepted = ForgeConnectInterceptor.intercept(self, serverData);
            if (intercepted) {
                ForgeLogUtils.info("[MultiRoute][MIXIN] 已接管连接，取消原版 join 流程");
                ci.cancel();
            }
        } catch (Throwable t) {
            ForgeLogUtils.error("[MultiRoute][MIXIN] join 拦截异常，回退原版连接", t);
        }
    }
}
