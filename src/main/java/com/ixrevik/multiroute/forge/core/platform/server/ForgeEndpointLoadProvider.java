/*
 * Serves the load provider's per-endpoint Mbps map by returning ServerTrafficMonitor's snapshot
 * unchanged.
 */
package com.ixrevik.multiroute.forge.core.platform.server;

import com.ixrevik.multiroute.common.platform.server.IEndpointLoadProvider;
import com.ixrevik.multiroute.forge.core.network.ServerTrafficMonitor;

import java.util.Map;

public final class ForgeEndpointLoadProvider implements IEndpointLoadProvider {
    @Override
    public Map<String, Double> currentMbpsByEndpoint() {
        return ServerTrafficMonitor.snapshotMbps();
    }
}
