package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link CollectedUsageSnapshotService} saves the snapshot.
 */
public interface CollectedUsageSnapshotService {

    /**
     * Saves the given {@link CollectedUsageSnapshot}.
     *
     * @param collectedUsageSnapshot the {@link CollectedUsageSnapshot} to save
     * @return a {@link CompletableFuture} that completes when the
     * {@link CollectedUsageSnapshot} is saved
     */
    CompletableFuture<Void> saveCollectedUsageSnapshot(
            CollectedUsageSnapshot collectedUsageSnapshot);

}
