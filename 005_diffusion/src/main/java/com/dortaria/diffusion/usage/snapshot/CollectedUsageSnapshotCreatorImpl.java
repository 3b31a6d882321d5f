package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.time.SystemTime;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link CollectedUsageSnapshotCreator} that merely encapsulates the supplied {@link UsageSnapshot}
 * in a {@link CollectedUsageSnapshot} instance.<p>
 *
 * Thread-safe, though such is not required by the instances housed inside.  Instances created from within this class
 * are thread-safe.<p>
 */
@ThreadSafe
public final class CollectedUsageSnapshotCreatorImpl implements CollectedUsageSnapshotCreator {

    /**
     * Written into every CollectedUsageSnapshot this creator builds.
     */
    private static final byte CURRENT_VERSION = 1;

    /**
     * Shared by all threads calling apply. incrementAndGet gives 1 on the first call, then 2, 3
     * and so on, and no number repeats within this instance.
     */
    private final AtomicLong collectedSnapshotCounter = new AtomicLong();
    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final LicenceQuery licence;
    private final String serverName;

    /**
     * Constructor.<p>
     *
     * @param instanceIdentifier the unique identifier of the collector service
     * @param instanceStartTime the time the collector service started
     * @param licence the licence of the collection server instance
     * @param serverName the name of the collector service
     */
    public CollectedUsageSnapshotCreatorImpl(
        final String instanceIdentifier,
        final long instanceStartTime,
        final LicenceQuery licence,
        final String serverName) {
        this.instanceIdentifier = Objects.requireNonNull(instanceIdentifier);
        this.instanceStartTime = instanceStartTime;
        this.licence = Objects.requireNonNull(licence);
        this.serverName = Objects.requireNonNull(serverName);
    }

    /**
     * Creates a {@link CollectedUsageSnapshot} from a {@link UsageSnapshot}.<p>
     *
     * The collection number is a monotonically increasing number from 1.<p>
     *
     * @param usageSnapshot the usage snapshot to be collected
     */
    @Override
    public CollectedUsageSnapshot apply(final UsageSnapshot usageSnapshot) {
        // The licence UUID and the time are read on each call. Arguments are evaluated left to
        // right, so the counter is taken before the clock, and under concurrent calls a higher
        // number can carry an earlier time.
        return new CollectedUsageSnapshot(
            licence.getUuid(),
            instanceIdentifier,
            instanceStartTime,
            serverName,
            collectedSnapshotCounter.incrementAndGet(),
            SystemTime.currentTimeMillis(),
            usageSnapshot,
            CURRENT_VERSION);
    }
}
