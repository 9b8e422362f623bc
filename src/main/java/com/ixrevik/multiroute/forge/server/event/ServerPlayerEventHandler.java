/*
 * Keeps the active-player tracker and the traffic monitor in step with player login and logout on
 * the server, keyed by the player's UUID string. On login it registers the player under a
 * placeholder address unless an address is already recorded, then binds traffic monitoring. On
 * logout it removes the player from both. Each handler ends by logging the tracker's total count.
 */
package com.ixrevik.multiroute.forge.server.event;

import com.ixrevik.multiroute.common.business.statistics.ActivePlayerTracker;
import com.ixrevik.multiroute.forge.common.util.ForgeLogUtils;
import com.ixrevik.multiroute.forge.core.network.ServerTrafficMonitor;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ServerPlayerEventHandler {

    // 活跃玩家统计器（不可变）
    private final ActivePlayerTracker tracker;

    /**
     * 创建服务端玩家生命周期监听器。
     *
     * @param tracker 活跃玩家统计器
     */
    public ServerPlayerEventHandler(ActivePlayerTracker tracker) {
        // Rejecting null here lets both handlers use the tracker without checks.
        if (tracker == null) {
            throw new IllegalArgumentException("活跃玩家统计器不能为空");
        }
        this.tracker = tracker;
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event == null || event.getEntity() == null) {
            return;
        }

        // 尚无地址记录时，先用占位地址登记
        String playerId = event.getEntity().getUUID().toString();
        // If an address is already recorded, it is kept rather than replaced by the placeholder.
        if (tracker.addressOf(playerId) == null) {
            tracker.join(ActivePlayerTracker.UNASSIGNED_ADDRESS, playerId);
        }

        // Only server-side players are bound for traffic monitoring, while other player entities
        // are still counted by the tracker.
        if (event.getEntity() instanceof ServerPlayer) {
            ServerTrafficMonitor.bindPlayer((ServerPlayer) event.getEntity());
        }
        ForgeLogUtils.info("[多入口] 玩家上线: {}，当前在线总数={}", playerId, tracker.totalCount());
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null || event.getEntity() == null) {
            return;
        }

        String playerId = event.getEntity().getUUID().toString();
        // Removal goes by player id alone, so it works whether the entry holds a real address or
        // the placeholder.
        tracker.leaveByPlayerId(playerId);
        ServerTrafficMonitor.unbindPlayer(playerId);
        ForgeLogUtils.info("[多入口] 玩家退出: {}，当前在线总数={}", playerId, tracker.totalCount());
    }
}
