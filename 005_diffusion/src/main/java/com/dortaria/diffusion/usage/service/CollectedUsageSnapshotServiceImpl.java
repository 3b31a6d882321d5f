/*
 * Forwards each collected usage snapshot save to the repository it was built with and returns the
 * repository's future as is. The constructor rejects a null repository with NullPointerException,
 * so a built service always has one to delegate to. No checks or transformation happen on the way.
 */
package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.repository.CollectedUsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link CollectedUsageSnapshotService} that persists data.
 */
@ThreadSafe
public final class CollectedUsageSnapshotServiceImpl
    implements CollectedUsageSnapshotService {

    private final CollectedUsageSnapshotRepository
        collectedUsageSnapshotRepository;

    public CollectedUsageSnapshotServiceImpl(
        CollectedUsageSnapshotRepository collectedUsageSnapshotRepository
    ) {
        this.collectedUsageSnapshotRepository =
            Objects.requireNonNull(collectedUsageSnapshotRepository);
    }

    @Override
    public CompletableFuture<Void> saveCollectedUsageSnapshot(
        CollectedUsageSnapshot collectedUsageSnapshot
    ) {
        return collectedUsageSnapshotRepository.save(collectedUsageSnapshot);
    }
}
