package com.ixrevik.multiroute.common.business.statistics;

// 中文说明：活跃玩家计数重新校准的状态机
//   IDLE           — 未在校准
//   RECALIBRATING  — 正在重新校准
//   FAILED         — 最近一次校准失败
public enum RecalibrationState {
    /**
     * This is the initial state and the only one where isConservative() is false.
     */
    IDLE,
    RECALIBRATING,
    FAILED
}
