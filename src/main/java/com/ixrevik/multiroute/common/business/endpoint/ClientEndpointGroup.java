/*
 * Mutable pairing of a key string with a list of client endpoints; the no-argument constructor
 * leaves both fields null.
 */
package com.ixrevik.multiroute.common.business.endpoint;

import java.util.List;

public final class ClientEndpointGroup {
    public String vanillaServerKey;
    public List<ClientEndpoint> endpoints;

    public ClientEndpointGroup() {
    }

    public ClientEndpointGroup(String vanillaServerKey, List<ClientEndpoint> endpoints) {
        this.vanillaServerKey = vanillaServerKey;
        this.endpoints = endpoints;
    }
}
