// Stand-in for Minecraft (stubs/).
package net.minecraft.client;

public interface DeltaTracker {

    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
