package com.dortaria.diffusion.usage.persistence;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link UsageRecord} that contains a {@link UsageHeader}.
 *
 */
@ThreadSafe
public final class UsageHeaderUsageRecord extends UsageRecord<UsageHeader> {

    /**
     * Constructor.
     *
     * @param usageHeader the usage header
     */
    public UsageHeaderUsageRecord(UsageHeader usageHeader) {
        super(UsageRecordType.USAGE_HEADER_RECORD_TYPE, usageHeader);
    }

    /**
     * Constructor.
     */
    public UsageHeaderUsageRecord() {
        // The data stays null until setData supplies a header. The type is fixed as the header
        // type.
        super(UsageRecordType.USAGE_HEADER_RECORD_TYPE);
    }
}
