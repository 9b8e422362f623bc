/*
 * Client handler that passes the received snapshot entries to TrafficOverlay.setEntries, deferring
 * the call through a Runnable given to func_152344_a on the Minecraft instance.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 客户端：收到服务端下发的流量快照 → 主线程转发给 {@link TrafficOverlay} 刷新。
 */
public final class TrafficSnapshotHandler implements IMessageHandler<TrafficSnapshotMessage, IMessage> {

    @Override
    public IMessage onMessage(final TrafficSnapshotMessage message, final MessageContext ctx) {
        // A null message is dropped before any Runnable is created.
        if (message == null) {
            return null;
        }
        // 切到主线程应用（Netty 线程写 GUI 状态不安全）
        ForgeMinecraftInstance.get().func_152344_a(new Runnable() {
            @Override
            public void run() {
                // message is final so the Runnable can still read its entries when it runs, after
                // onMessage has returned.
                TrafficOverlay.setEntries(message.getEntries());
            }
        });
        return null;
    }
}
