/*
 * Gathers the platform-specific services behind one interface: the client and server bridges, the
 * server and client endpoint stores, and the i18n provider, each through its own accessor.
 */
package com.ixrevik.multiroute.common.platform;

import com.ixrevik.multiroute.common.i18n.II18nProvider;
import com.ixrevik.multiroute.common.platform.client.IClientBridge;
import com.ixrevik.multiroute.common.platform.client.IClientEndpointStore;
import com.ixrevik.multiroute.common.platform.server.IEndpointStore;
import com.ixrevik.multiroute.common.platform.server.IServerBridge;

public interface PlatformAdapter {

    IClientBridge clientBridge();

    IServerBridge serverBridge();

    IEndpointStore endpointStore();

    IClientEndpointStore clientEndpointStore();

    II18nProvider i18nProvider();
}
