package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.usage.UsageType;

import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Basic implementation of {@link UsageSnapshotCreator} that merely encapsulates the supplied {@link SampleSnapshot}
 * in a {@link UsageSnapshot} instance.<p>
 *
 * Thread-safe, though such is not required by the instances housed inside.  Instances created from within this class
 * are thread-safe.<p>
 */
@ThreadSafe
public class UsageSnapshotCreatorImpl implements UsageSnapshotCreator {

    /**
     * Stamped on every UsageSnapshot built here.
     */
    private static final byte CURRENT_VERSION = 1;

    private final UsageType usageType;
    private final String instanceIdentifier;
    private final long instanceStartTime;
    private final String serverName;
    @GuardedBy("itself")
    private final LicenceQuery licence;
    @GuardedBy("itself")
    private final SampleSnapshotCreator sampleSnapshotCreator;

    /**
     * Constructor.<p>
     *
     * @param usageType the type of usage being represented
     * @param instanceIdentifier the unique identifier of the collector service
     * @param instanceStartTime the time the collector service started
     * @param licence the licence whose UUID is placed in each {@link UsageSnapshot}
     * @param serverName the name of the collector service
     * @param sampleSnapshotCreator creates a {@link SampleSnapshot}
     */
    public UsageSnapshotCreatorImpl(
        final UsageType usageType,
        final String instanceIdentifier,
        final long instanceStartTime,
        final LicenceQuery licence,
        final String serverName,
        final SampleSnapshotCreator sampleSnapshotCreator) {
        // All references are required; instanceStartTime is stored as given.
        this.usageType = Objects.requireNonNull(usageType);
        this.instanceIdentifier = Objects.requireNonNull(instanceIdentifier);
        this.instanceStartTime = instanceStartTime;
        this.licence = Objects.requireNonNull(licence);
        this.serverName = Objects.requireNonNull(serverName);
        this.sampleSnapshotCreator = Objects.requireNonNull(sampleSnapshotCreator);
    }

    /**
     * Uses the associated {@link SampleSnapshotCreator} to create a {@link SampleSnapshot} and encapsulates that
     * instance in a new {@link UsageSnapshot} instance.<p>
     *
     * @param sampleSnapshotType {@inheritDoc}
     * @return see {@link UsageSnapshotCreator}
     */
    @Override
    public UsageSnapshot apply(final SampleSnapshotType sampleSnapshotType) {
        final SampleSnapshot sampleSnapshot;
        // A null type throws NullPointerException from the switch. Every type other than START_UP
        // and SHUTDOWN, SNAPSHOT_PERIODIC included, falls to the periodic case, so any added type
        // is treated as periodic.
        synchronized (sampleSnapshotCreator) {
            switch (sampleSnapshotType) {
                case SNAPSHOT_START_UP:
                    sampleSnapshot = sampleSnapshotCreator.createStartupSampleSnapshot();
                    break;
                case SNAPSHOT_SHUTDOWN:
                    sampleSnapshot = sampleSnapshotCreator.createShutdownSampleSnapshot();
                    break;
                default:
                    sampleSnapshot = sampleSnapshotCreator.createPeriodicSampleSnapshot();
                    break;
            }
        }
        // The licence UUID is read on every call, after the sample snapshot is taken, rather than
        // once at construction.
        return new UsageSnapshot(
            licence.getUuid(),
            instanceIdentifier,
            instanceStartTime,
            serverName,
            usageType,
            sampleSnapshot,
            CURRENT_VERSION);
    }
}
