/*
 * Answers reachability by passing host, port and timeout straight to PreEntryProbe.probe, with no
 * caching or retry.
 */
package com.ixrevik.multiroute.forge.core.platform.server;

import com.ixrevik.multiroute.common.business.preentry.PreEntryProbe;
import com.ixrevik.multiroute.common.platform.server.IEndpointProbe;

public final class ForgeEndpointProbe implements IEndpointProbe {
    @Override
    public boolean isReachable(String host, int port, int timeoutMillis) {
        return PreEntryProbe.probe(host, port, timeoutMillis);
    }
}
