package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link UsageRecord} that contains a {@link UsageSnapshot}.
 *
 */
@ThreadSafe
public final class UsageSnapshotUsageRecord extends UsageRecord<UsageSnapshot> {

    /**
     * Constructor.
     *
     * @param usageSnapshot the usage snapshot
     */
    public UsageSnapshotUsageRecord(UsageSnapshot usageSnapshot) {
        super(UsageRecordType.USAGE_SNAPSHOT_RECORD_TYPE, usageSnapshot);
    }

    /**
     * Constructor.
     */
    public UsageSnapshotUsageRecord() {
        // The snapshot stays null until setData supplies it. setType accepts only "US" for this
        // record.
        super(UsageRecordType.USAGE_SNAPSHOT_RECORD_TYPE);
    }
}
