/*
 * Declares server hooks for registering commands and for logging info or warnings.
 */
package com.ixrevik.multiroute.common.platform.server;

public interface IServerBridge {

    void registerCommand(Object commandRegistry);

    void logInfo(String message);

    void logWarn(String message, Throwable throwable);
}
