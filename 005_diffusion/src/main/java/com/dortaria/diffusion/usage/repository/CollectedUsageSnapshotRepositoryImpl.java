/*
 * Saves collected usage snapshots by writing each one to the collector file system given at
 * construction. It returns the file system's future, so the caller sees the write's completion or
 * failure directly. No state beyond that reference is held.
 */
package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link CollectedUsageSnapshotRepository} is used to save the
 * {@link CollectedUsageSnapshot} in the {@link UsageCollectorFileSystem}.
 */
@ThreadSafe
public final class CollectedUsageSnapshotRepositoryImpl
    implements CollectedUsageSnapshotRepository {

    private final UsageCollectorFileSystem theFileSystem;

    public CollectedUsageSnapshotRepositoryImpl(
        UsageCollectorFileSystem fileSystem
    ) {
        theFileSystem = fileSystem;
    }

    @Override
    public CompletableFuture<Void> save(
        CollectedUsageSnapshot collectedUsageSnapshot
    ) {
        return theFileSystem.write(collectedUsageSnapshot);
    }
}
