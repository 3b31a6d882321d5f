/*
 * Forwards each usage snapshot save to the injected repository and returns its future unchanged,
 * so where the data ends up depends only on which repository was supplied. A null repository is
 * rejected at construction with NullPointerException.
 */
package com.dortaria.diffusion.usage.service;

import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link UsageSnapshotService} that persists data.
 */
@ThreadSafe
public class UsageSnapshotServiceImpl implements UsageSnapshotService {

    @GuardedBy("itself")
    private final UsageSnapshotRepository usageSnapshotRepository;

    public UsageSnapshotServiceImpl(
            UsageSnapshotRepository usageSnapshotRepository) {

        this.usageSnapshotRepository =
                Objects.requireNonNull(usageSnapshotRepository);
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        return usageSnapshotRepository.save(usageSnapshot);
    }
}
