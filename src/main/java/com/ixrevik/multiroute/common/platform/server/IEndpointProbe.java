/*
 * Declares one check of whether a host and port answer within a timeout in milliseconds.
 */
package com.ixrevik.multiroute.common.platform.server;

public interface IEndpointProbe {

    boolean isReachable(String host, int port, int timeoutMillis);
}
