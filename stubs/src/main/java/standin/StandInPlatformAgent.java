// Stand-in for the game's Mixin platform agent (stubs/): tells Mixin which side runs.
package standin;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class StandInPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return StandInMixinService.side();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        // This agent hands Mixin no containers of its own.
        return List.of();
    }
}
