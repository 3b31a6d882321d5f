/*
 * Persists usage snapshots by handing them to a provider link, choosing the call by the snapshot's
 * shut-down flag. A shut-down snapshot goes to the link's close, anything else goes to
 * sendSnapshot. The link's future is returned unchanged, so completion and failure come from the
 * link.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.repository.UsageSnapshotRepository;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * An {@link UsageSnapshotRepository} that persists data remotely using the
 * {@link UsageProviderLink}.
 */
@ThreadSafe
public final class UsageSnapshotRepositoryRemoteImpl
        implements UsageSnapshotRepository {

    @GuardedBy("itself")
    private final UsageProviderLink usageProviderLink;

    public UsageSnapshotRepositoryRemoteImpl(
            UsageProviderLink usageProviderLink) {

        // A null link fails here with NullPointerException rather than on the first save.
        this.usageProviderLink = Objects.requireNonNull(usageProviderLink);
    }

    @Override
    public CompletableFuture<Void> save(UsageSnapshot usageSnapshot) {
        if (usageSnapshot.isShutDown()) {
            return usageProviderLink.close(usageSnapshot);
        }
        return usageProviderLink.sendSnapshot(usageSnapshot);
    }

}
