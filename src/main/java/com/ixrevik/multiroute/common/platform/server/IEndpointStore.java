/*
 * Declares a server-side endpoint list with load and save, a snapshot, adding by host and port,
 * and removal or enabling by endpoint ID.
 */
package com.ixrevik.multiroute.common.platform.server;

import com.ixrevik.multiroute.common.business.endpoint.Endpoint;

import java.util.List;

public interface IEndpointStore {

    List<Endpoint> snapshot();

    void load();

    void save();

    void add(String host, int port);

    boolean remove(String endpointId);

    boolean setEnabled(String endpointId, boolean enabled);
}
