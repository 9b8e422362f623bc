// Stand-in for NeoForge (stubs/).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {

    /** The stand-in negotiates no version with the other side. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
