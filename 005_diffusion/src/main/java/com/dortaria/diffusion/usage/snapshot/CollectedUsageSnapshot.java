package com.dortaria.diffusion.usage.snapshot;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Details of a {@link UsageSnapshot} that has been collected before delivering to a third party along with the reason
 * for the delivery.<p>
 *
 * All fields within this object are final and therefore visible, after construction, to other threads thus making this
 * object thread safe.<p>
 */
@Immutable
@SuppressWarnings("StandardVariableNames")
public final class CollectedUsageSnapshot {

    /**
     * CollectedUsageSnapshotCreatorImpl reads this from the licence on each apply call, so it
     * reflects the licence when this object was built.
     */
    private final String collectorLicenceUuid;
    private final String collectorInstanceIdentifier;
    /**
     * Stored as given. It is not compared with collectedTime, so no ordering between the two is
     * enforced.
     */
    private final long collectorInstanceStartTime;
    private final String collectorServerName;
    /**
     * Set by CollectedUsageSnapshotCreatorImpl from a per-creator counter starting at 1. A new
     * creator starts again at 1, so it is not unique across creator instances.
     */
    private final long collectedNumber;
    /**
     * CollectedUsageSnapshotCreatorImpl reads this from SystemTime.currentTimeMillis at creation.
     */
    private final long collectedTime;
    private final UsageSnapshot collectedUsageSnapshot;
    /**
     * Carried with each instance. CollectedUsageSnapshotCreatorImpl always passes 1.
     */
    private final byte version;

    /**
     * Constructor.<p>
     *
     * @param collectorLicenceUuid the licence UUID of the collector service
     * @param collectorInstanceIdentifier a unique identifier for this instance of the collector service
     * @param collectorInstanceStartTime the time this instance of the collector service started (i.e. epoch time)
     * @param collectorServerName the name of the instance of the collector service
     * @param collectedNumber a monotonically increasing number for the {@link CollectedUsageSnapshot}
     * @param collectedTime the time the {@link CollectedUsageSnapshot} was sent by the collector service
     * @param collectedUsageSnapshot the collected {@link UsageSnapshot}
     * @param version the version of this class (defaults to 1)
     */
    public CollectedUsageSnapshot(
        final String collectorLicenceUuid,
        final String collectorInstanceIdentifier,
        final long collectorInstanceStartTime,
        final String collectorServerName,
        final long collectedNumber,
        final long collectedTime,
        final UsageSnapshot collectedUsageSnapshot,
        final byte version) {
        // The three strings and the snapshot are required. The two times, the number and the
        // version are stored as given, with no range check.
        this.collectorLicenceUuid = Objects.requireNonNull(collectorLicenceUuid);
        this.collectorInstanceIdentifier = Objects.requireNonNull(collectorInstanceIdentifier);
        this.collectorInstanceStartTime = collectorInstanceStartTime;
        this.collectorServerName = Objects.requireNonNull(collectorServerName);
        this.collectedNumber = collectedNumber;
        this.collectedTime = collectedTime;
        this.collectedUsageSnapshot = Objects.requireNonNull(collectedUsageSnapshot);
        this.version = version;
    }

    /**
     * Returns the licence UUID of the collector service that created this {@link CollectedUsageSnapshot}.<p>
     *
     * @return the licence UUID of the collector service
     */
    public String getCollectorLicenceUuid() {
        return collectorLicenceUuid;
    }

    /**
     * Returns the unique identifier for this instance of the collector service.<p>
     *
     * @return the unique identifier for this instance of the collector service
     */
    public String getCollectorInstanceIdentifier() {
        return collectorInstanceIdentifier;
    }

    /**
     * Returns the time this instance of the collector service started (i.e. epoch time).<p>
     *
     * @return the time this instance of the collector service started (i.e. epoch time)
     */
    public long getCollectorInstanceStartTime() {
        return collectorInstanceStartTime;
    }

    /**
     * Returns he name of this instance of the collector service.<p>
     *
     * @return the name of this instance of the collector service
     */
    public String getCollectorServerName() {
        return collectorServerName;
    }

    /**
     * Returns the monotonically increasing number for this {@link CollectedUsageSnapshot}.<p>
     *
     * @return the monotonically increasing number for this {@link CollectedUsageSnapshot}.
     */
    public long getCollectedNumber() {
        return collectedNumber;
    }

    /**
     * Returns the time this {@link CollectedUsageSnapshot} was created (i.e. epoch time).<p>
     *
     * @return the time this {@link CollectedUsageSnapshot} was created (i.e. epoch time)
     */
    public long getCollectedTime() {
        return collectedTime;
    }

    /**
     * Returns the actual {@link UsageSnapshot} being collected.<p>
     *
     * @return the actual {@link UsageSnapshot} being collected
     */
    public UsageSnapshot getCollectedUsageSnapshot() {
        return collectedUsageSnapshot;
    }

    /**
     * Returns the version of this class (defaults to 1).<p>
     *
     * @return the version of this class (defaults to 1)
     */
    public byte getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Includes every field, the licence UUID among them, and the nested snapshot's own
        // toString.
        return "CollectedUsageSnapshot{" +
            "collectorLicenceUuid='" + collectorLicenceUuid + '\'' +
            ", collectorInstanceIdentifier='" + collectorInstanceIdentifier + '\'' +
            ", collectorInstanceStartTime=" + collectorInstanceStartTime +
            ", collectorServerName='" + collectorServerName + '\'' +
            ", collectedNumber=" + collectedNumber +
            ", collectedTime=" + collectedTime +
            ", collectedUsageSnapshot=" + collectedUsageSnapshot +
            ", version=" + version +
            '}';
    }
}
