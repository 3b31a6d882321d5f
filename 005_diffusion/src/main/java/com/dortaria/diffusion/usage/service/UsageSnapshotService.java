package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link UsageSnapshotService} saves the snapshot.
 */
public interface UsageSnapshotService {

    /**
     * Saves the given {@link UsageSnapshot}.
     * @param usageSnapshot the {@link UsageSnapshot} to save
     * @return a {@link CompletableFuture} that completes when the
     *  {@link UsageSnapshot} is saved
     */
    CompletableFuture<Void> save(UsageSnapshot usageSnapshot);
}
