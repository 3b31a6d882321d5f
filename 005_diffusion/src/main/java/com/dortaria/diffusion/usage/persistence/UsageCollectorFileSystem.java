package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * {@link UsageFileSystem} that writes {@link CollectedUsageSnapshot}s.
 */
public interface UsageCollectorFileSystem extends UsageFileSystem {

    /**
     * Write the snapshot.
     *
     * @param snapshot the collected usage snapshot
     * @return when the write operation is complete
     */
    CompletableFuture<Void> write(CollectedUsageSnapshot snapshot);
}
