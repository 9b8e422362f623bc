package com.ixrevik.multiroute.common.business.statistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// 中文说明：活跃玩家统计，维护“玩家在可见地址上的归属”
//
// 功能概述：
//   每个可见地址 id 对应一个玩家集合；所有计数均由该集合的 size 推导，
//   保证“可见地址总人数 == 各地址计数之和”。地址被移除时，该地址集合
//   （及其计数）被整体清理，不存在残留计数。
//
// 线程安全：
//   持有 ConcurrentHashMap；地址集合使用 ConcurrentHashMap.newKeySet()，
//   并发读写安全。
//
// 玩家归属规则：一个玩家在任意时刻只归属于一个地址；assign 时会把玩家
//   从先前的地址迁出。
public final class ActivePlayerTracker {

    // 未分配地址的保留标识符
    public static final String UNASSIGNED_ADDRESS = "unassigned";

    // 地址 id → 归属玩家的唯一 id 集合（计数即集合大小）
    private final Map<String, Set<String>> playersByAddress;

    // 玩家唯一 id → 所属地址 id（用于 leave(playerId) 反查）
    private final Map<String, String> addressByPlayer;

    /**
     * Both maps are concurrent because join, leave and the read methods may run on different
     * threads. Each map is updated on its own, so the two are not changed as one atomic step.
     */
    public ActivePlayerTracker() {
        this.playersByAddress = new ConcurrentHashMap<>();
        this.addressByPlayer = new ConcurrentHashMap<>();
    }

    // 玩家进入游戏，并将其归属到指定地址；先前的归属（若有）被迁移
    public void join(String addressId, String playerId) {
        assign(addressId, playerId);
    }

    // 将玩家归属到地址（join 的等价命名，语义一致）
    public void assign(String addressId, String playerId) {
        if (addressId == null || playerId == null) {
            return;
        }

        // 先把玩家从旧地址（若不同）移除，避免重复计数
        String previous = addressByPlayer.put(playerId, addressId);
        // Re-assigning a player to the address they already hold skips removal. The set add below
        // is then a no-op, so the count stays the same.
        if (previous != null && !previous.equals(addressId)) {
            removeFromAddress(previous, playerId);
        }

        // 归入新地址
        // The set is found or made and the player added in one atomic step, so the player never
        // lands in a set that another thread has just dropped from the map.
        playersByAddress.compute(addressId, (key, set) -> {
            Set<String> currentSet = set != null ? set : ConcurrentHashMap.newKeySet();
            currentSet.add(playerId);
            return currentSet;
        });
    }

    // 玩家离开游戏，从指定地址移除
    public void leave(String addressId, String playerId) {
        if (addressId == null || playerId == null) {
            return;
        }

        // When addressId is not the player's current address, the set removal is a no-op. The
        // reverse entry also survives, because its remove is conditional on this address.
        removeFromAddress(addressId, playerId);

        // 若反向索引指向该地址，一并清除
        addressByPlayer.remove(playerId, addressId);
    }

    // 玩家离开游戏（仅凭玩家 id，通过反向索引定位其归属地址）
    public void leaveByPlayerId(String playerId) {
        if (playerId == null) {
            return;
        }

        // The reverse entry is removed first. A player who was never assigned returns here with
        // nothing to change.
        String address = addressByPlayer.remove(playerId);
        if (address == null) {
            return;
        }

        removeFromAddress(address, playerId);
    }

    // The player leaves the address's set, and the mapping is dropped once the set is empty, in one
    // atomic step, so a player that another thread has just added is kept.
    private void removeFromAddress(String addressId, String playerId) {
        playersByAddress.computeIfPresent(addressId, (key, set) -> {
            set.remove(playerId);
            return set.isEmpty() ? null : set;
        });
    }

    // 查询玩家当前归属的地址（未归属返回 null）
    public String addressOf(String playerId) {
        if (playerId == null) {
            return null;
        }

        return addressByPlayer.get(playerId);
    }

    // 地址的活跃计数（由该地址玩家集合大小推导）
    public int count(String addressId) {
        if (addressId == null) {
            return 0;
        }

        Set<String> currentSet = playersByAddress.get(addressId);
        return currentSet == null ? 0 : currentSet.size();
    }

    // 全局活跃玩家总数（所有地址集合大小之和）
    public int totalCount() {
        int total = 0;
        // ConcurrentHashMap iteration is weakly consistent, so under concurrent changes the sum
        // need not equal any single moment's state.
        for (Set<String> set : playersByAddress.values()) {
            total += set.size();
        }
        return total;
    }

    // 未分配地址的计数
    public int unassignedCount() {
        // This is non-zero only if players were assigned the literal "unassigned" id.
        // retainAddresses drops it unless that id is in the valid set.
        return count(UNASSIGNED_ADDRESS);
    }

    // 生成 地址 → 活跃数 的不可变快照
    public Map<String, Integer> snapshot() {
        // The result is a copy of sizes at iteration time. For example, {a:{p1,p2}, b:{p3}} gives
        // {a:2, b:1}, and later joins do not change it.
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : playersByAddress.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return Collections.unmodifiableMap(result);
    }

    // 清空所有计数
    public void clear() {
        playersByAddress.clear();
        addressByPlayer.clear();
    }

    // 将归属集合裁剪到给定的可见地址集合：有效地址保留及其计数，
    // 不在集合中的地址被整体清理，其玩家的反向索引一并移除。
    public void retainAddresses(Collection<String> validAddressIds) {
        if (validAddressIds == null) {
            return;
        }

        // An empty collection is valid and clears every address, including "unassigned". Copying
        // into a HashSet keeps each lookup constant-time.
        Set<String> validSet = new HashSet<>(validAddressIds);
        // Iterating a copied key list means removals in the loop cannot affect what is visited.
        for (String address : new ArrayList<>(playersByAddress.keySet())) {
            if (!validSet.contains(address)) {
                Set<String> removed = playersByAddress.remove(address);
                if (removed != null) {
                    for (String playerId : removed) {
                        // The conditional remove keeps the reverse entry of a player who has since
                        // been assigned to a different address.
                        addressByPlayer.remove(playerId, address);
                    }
                }
            }
        }
    }
}
