/*
 * Client handler that sets TrafficOverlay's enabled state from the message's flag, calling it
 * directly inside onMessage.
 */
package com.ixrevik.multiroute.forge.core.network;

import com.ixrevik.multiroute.forge.client.overlay.TrafficOverlay;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * 客户端：收到服务端下发的悬浮窗开关广播 → 更新 {@link TrafficOverlay} 可见性。
 */
public final class TrafficOverlayToggleHandler implements IMessageHandler<TrafficOverlayToggleMessage, IMessage> {

    @Override
    public IMessage onMessage(TrafficOverlayToggleMessage message, MessageContext ctx) {
        // A null message changes nothing; the reply is null either way.
        if (message != null) {
            TrafficOverlay.setEnabled(message.isEnable());
        }
        return null;
    }
}
