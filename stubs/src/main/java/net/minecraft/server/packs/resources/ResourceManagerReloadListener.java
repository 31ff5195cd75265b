// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that just runs on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparableReloadListener.PreparationBarrier barrier, ResourceManager manager,
                                          Executor backgroundExecutor, Executor gameExecutor) {
        return barrier.wait((Void) null).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager manager);
}
