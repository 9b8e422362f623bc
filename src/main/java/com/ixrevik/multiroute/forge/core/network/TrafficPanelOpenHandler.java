/*
 * Client handler that, for each open message, passes a Runnable to func_152344_a on the Minecraft
 * instance; that Runnable shows a new ForgeTrafficPanelScreen through
 * ForgeMinecraftInstance.displayScreen.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.forge.client.screen.ForgeTrafficPanelScreen;
import com.ixrevik.multiroute.forge.core.platform.client.ForgeMinecraftInstance;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 客户端：收到服务端下发的打开面板指令 → 主线程打开 {@link ForgeTrafficPanelScreen}。
 * 与 TrafficSnapshotHandler 对称。
 */
public final class TrafficPanelOpenHandler implements IMessageHandler<TrafficPanelOpenMessage, IMessage> {

    @Override
    public IMessage onMessage(TrafficPanelOpenMessage message, MessageContext ctx) {
        // The message is never read, not even for null, so every call builds a fresh screen when
        // the Runnable runs.
        ForgeMinecraftInstance.get().func_152344_a(new Runnable() {
            @Override
            public void run() {
                ForgeMinecraftInstance.displayScreen(new ForgeTrafficPanelScreen());
            }
        });
        return null;
    }
}
