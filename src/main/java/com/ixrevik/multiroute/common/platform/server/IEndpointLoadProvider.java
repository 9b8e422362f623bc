/*
 * Declares one query that maps endpoint keys to current throughput.
 */
package com.ixrevik.multiroute.common.platform.server;

import java.util.Map;

public interface IEndpointLoadProvider {
    Map<String, Double> currentMbpsByEndpoint();
}
