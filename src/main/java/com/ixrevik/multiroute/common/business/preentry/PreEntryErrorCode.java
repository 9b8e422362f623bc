package com.ixrevik.multiroute.common.business.preentry;

/**
 * 预进入协议错误码。纯枚举，不携带任何 Minecraft API。
 * <p>
 * 取值仅承载协议层语义：版本不匹配、请求非法、响应非法、无可用入口、推荐不属于服务端配置、内部错误。
 */
public enum PreEntryErrorCode {
    /** 操作成功（含合法推荐）。 */
    OK,
    /** 协议版本不匹配。 */
    PROTOCOL_VERSION_MISMATCH,
    /** 请求非法。 */
    INVALID_REQUEST,
    /** 响应非法。 */
    INVALID_RESPONSE,
    /** 无可用且允许推荐的入口。 */
    NO_AVAILABLE_ENDPOINT,
    /** 推荐入口不属于服务端当前配置（防止注入未配置入口）。 */
    RECOMMENDATION_NOT_OWNED,
    /** 预进入内部错误（兜底指示）。 */
    INTERNAL_ERROR
}
