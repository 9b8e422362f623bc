// Stand-in for NeoForge (stubs/): posted on each mod bus after the mods are built.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
