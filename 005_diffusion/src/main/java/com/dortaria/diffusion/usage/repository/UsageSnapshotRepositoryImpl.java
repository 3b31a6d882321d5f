/*
 * Saves usage snapshots by passing each to the usage file system's write and returning that future
 * unchanged, so completion and failure belong to the file system. The one field is fixed at
 * construction, and the class adds no locking of its own.
 */
package com.dortaria.diffusion.usage.repository;

import com.dortaria.diffusion.usage.persistence.UsageFileSystem;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * An {@link UsageSnapshotRepository} that persists data to the file system.
 */
@ThreadSafe
public final class UsageSnapshotRepositoryImpl
        implements UsageSnapshotRepository {

    @GuardedBy("itself")
    private final UsageFileSystem theUsageFileSystem;

    public UsageSnapshotRepositoryImpl(UsageFileSystem usageFileSystem) {
        theUsageFileSystem = usageFileSystem;
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        return theUsageFileSystem.write(usageSnapshot);
    }

}
