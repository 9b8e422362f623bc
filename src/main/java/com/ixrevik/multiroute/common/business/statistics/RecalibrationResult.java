package com.ixrevik.multiroute.common.business.statistics;

// 中文说明：重新校准结果枚举，SUCCESS 表示已按当前可见地址集合完成计数裁剪，
// FAILURE 表示校准失败
public enum RecalibrationResult {
    /**
     * Returned only when retainAddresses finished without a runtime exception.
     */
    SUCCESS,
    FAILURE
}
