// Stand-in for Minecraft (stubs/): the state carried by a server transfer; the stand-in has none.
package net.minecraft.client.multiplayer;

public final class TransferState {
}
