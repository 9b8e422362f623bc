// Stand-in for NeoForge (stubs/).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {

    /** Runs the task on the receiving side's main thread (server thread or client thread). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
