/*
 * Shared constants for the pre-entry protocol: the version string compared by both sides, the
 * lifetime added to the current time to form a response's expiresAt, and the timeout budgets used
 * by the connect, read and probe code.
 */
package com.ixrevik.multiroute.common.business.preentry;

/**
 * 预进入协议常量。纯常量工具，不可实例化，不依赖 Minecraft API。
 */
public final class PreEntryProtocol {

    /** 当前协议版本标识。 */
    public static final String PROTOCOL_VERSION = "1";

    /** 推荐结果 TTL 毫秒。 */
    public static final long RECOMMENDATION_TTL_MS = 30_000L;

    /** 连接超时（毫秒）。 */
    public static final int CONNECT_TIMEOUT_MS = 1_500;

    /** 读取超时（毫秒）。 */
    public static final int READ_TIMEOUT_MS = 3_000;

    /** 预进入总超时预算（毫秒）。 */
    public static final int TOTAL_TIMEOUT_MS = 8_000;

    /** 客户端探测推荐入口的超时预算（毫秒）。 */
    public static final int RECOMMENDED_PROBE_TIMEOUT_MS = 2_000;

    /** 服务端探测入口的超时（毫秒）。 */
    public static final int SERVER_PROBE_TIMEOUT_MS = 1_000;

    /**
     * Private constructor, so this constant holder cannot be instantiated.
     */
    private PreEntryProtocol() {
    }
}
