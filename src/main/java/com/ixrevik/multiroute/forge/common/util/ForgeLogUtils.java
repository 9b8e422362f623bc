package com.ixrevik.multiroute.forge.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组日志工具（SLF4J）。
 * <p>
 * 消息使用 {@code {}} 占位符；参数列表末尾的 {@link Throwable} 连同堆栈一起输出。
 */
public final class ForgeLogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("MultiRoute");

    private ForgeLogUtils() {
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Object... args) {
        LOGGER.error(message, args);
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
