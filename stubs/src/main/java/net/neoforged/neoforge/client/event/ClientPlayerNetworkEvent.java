// Stand-in for NeoForge (stubs/).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted once the server accepted the login, before the player is set. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
