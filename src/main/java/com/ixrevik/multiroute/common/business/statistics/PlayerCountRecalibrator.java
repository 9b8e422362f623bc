/*
 * Trims an ActivePlayerTracker to a given set of address ids and records the outcome in a volatile
 * state that other threads read without taking the lock. recalibrate moves the state from IDLE to
 * RECALIBRATING, then back to IDLE on success or to FAILED on null input or a runtime exception,
 * and isConservative stays true until a later run succeeds.
 */
package com.ixrevik.multiroute.common.business.statistics;

import java.util.Collection;

// 中文说明：活跃玩家计数的重新校准器
//
// 功能概述：
//   发起重新校准后进入 RECALIBRATING 态，未回到 IDLE 前 isConservative()
//   返回 true。校准按“当前可见地址集合”裁剪统计器，不在集合中的地址
//   所遗留的计数随之清理。
//
// 线程安全：
//   状态字段为 volatile；recalibrate 以同步方法串行执行重新校准。
public final class PlayerCountRecalibrator {

    // 活跃玩家统计器（被重新校准裁剪的目标）
    private final ActivePlayerTracker tracker;

    // 当前重新校准状态
    private volatile RecalibrationState state;

    public PlayerCountRecalibrator(ActivePlayerTracker tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("活跃玩家统计器不能为空");
        }

        this.tracker = tracker;
        this.state = RecalibrationState.IDLE;
    }

    // 按给定的有效地址集合重新校准统计；未出现在有效集合中的地址被整体清理
    public synchronized RecalibrationResult recalibrate(Collection<String> validAddressIds) {
        // A null collection fails at once and leaves the tracker untouched.
        if (validAddressIds == null) {
            state = RecalibrationState.FAILED;
            return RecalibrationResult.FAILURE;
        }

        // Set before trimming, so readers on other threads see conservative mode while addresses
        // are being removed.
        state = RecalibrationState.RECALIBRATING;
        try {
            tracker.retainAddresses(validAddressIds);
            state = RecalibrationState.IDLE;
            return RecalibrationResult.SUCCESS;
        } catch (RuntimeException exception) {
            state = RecalibrationState.FAILED;
            return RecalibrationResult.FAILURE;
        }
    }

    // 返回当前重新校准状态
    public RecalibrationState state() {
        return state;
    }

    // 是否处于保守模式：非 IDLE 状态（含 FAILED，直至下一次成功校准）均为保守
    public boolean isConservative() {
        return state != RecalibrationState.IDLE;
    }
}
