/*
 * Declares a client-side store of endpoint groups keyed by a server name. It offers load and save,
 * a snapshot of all groups, a lookup by server name, and edits on one group: add, remove, remove
 * the whole group, rename, and move an entry up or down one step.
 */
package com.ixrevik.multiroute.common.platform.client;

import com.ixrevik.multiroute.common.business.endpoint.ClientEndpoint;
import com.ixrevik.multiroute.common.business.endpoint.ClientEndpointGroup;

import java.util.List;

public interface IClientEndpointStore {

    void load();

    void save();

    List<ClientEndpointGroup> snapshot();

    List<ClientEndpoint> findByServerName(String vanillaServerName);

    void add(String vanillaServerName, String host, int port);

    boolean remove(String vanillaServerName, String endpointId);

    boolean removeGroup(String vanillaServerName);

    boolean renameGroup(String vanillaServerName, String newName);

    boolean moveUp(String vanillaServerName, String endpointId);

    boolean moveDown(String vanillaServerName, String endpointId);
}
