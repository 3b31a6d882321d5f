package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link UsageSnapshotRepository} is used to save the {@link UsageSnapshot}.
 */
public interface UsageSnapshotRepository {

    /**
     * Saves the {@link UsageSnapshot}.
     *
     * @param usageSnapshot the {@link UsageSnapshot} to save
     * @return a {@link CompletableFuture} which completes when the system snapshot is saved
     */
    CompletableFuture<Void> save(UsageSnapshot usageSnapshot);

}
