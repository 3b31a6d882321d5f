package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link CollectedUsageSnapshotRepository} is used to save the
 * {@link CollectedUsageSnapshot}.
 */
public interface CollectedUsageSnapshotRepository {

    /**
     * Saves the {@link CollectedUsageSnapshot}.
     *
     * @param collectedUsageSnapshot the {@link CollectedUsageSnapshot} to save
     * @return a {@link CompletableFuture} which completes when the system
     * snapshot is saved
     */
    CompletableFuture<Void> save(
            CollectedUsageSnapshot collectedUsageSnapshot);

}
