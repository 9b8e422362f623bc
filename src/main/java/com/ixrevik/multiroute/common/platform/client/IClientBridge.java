/*
 * Declares the client screen actions that shared code calls: read the selected server address,
 * open the pre-entry or connecting screen, and return to a parent screen.
 */
package com.ixrevik.multiroute.common.platform.client;

import com.ixrevik.multiroute.common.business.preentry.PreEntryFlowContext;

public interface IClientBridge {

    String getSelectedServerAddress(Object parentScreenOrContext);

    void openPreEntryScreen(PreEntryFlowContext context);

    void openConnectingScreen(String host, int port, Object parentScreenOrContext);

    void returnToParent(Object parentScreen);
}
