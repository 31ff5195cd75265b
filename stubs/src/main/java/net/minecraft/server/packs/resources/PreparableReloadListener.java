// Stand-in for Minecraft's PreparableReloadListener: something reloaded when resources (re)load.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier barrier, ResourceManager manager,
                                   Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
