/*
 * Wraps a collected usage snapshot as a usage record tagged with the collected-snapshot record
 * type, so the usage file systems can serialise it as one line of a usage file.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link UsageRecord} for CollectedUsageSnapshot.
 */
@ThreadSafe
public final class CollectedUsageSnapshotUsageRecord
    extends UsageRecord<CollectedUsageSnapshot> {

    /**
     * Package-private, so only code in this package builds records from live snapshots.
     */
    CollectedUsageSnapshotUsageRecord(CollectedUsageSnapshot data) {
        super(UsageRecordType.COLLECTED_USAGE_SNAPSHOT_RECORD_TYPE, data);
    }

    /**
     * Constructor for json deserialization.
     */
    public CollectedUsageSnapshotUsageRecord() {
        super(UsageRecordType.COLLECTED_USAGE_SNAPSHOT_RECORD_TYPE);
    }
}
