package com.dortaria.diffusion.usage.persistence;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link UsageRecord} that contains a {@link UsageFooter}.
 *
 */
@ThreadSafe
public final class UsageFooterUsageRecord extends UsageRecord<UsageFooter> {

    /**
     * Constructor.
     *
     * @param usageFooter the usage footer
     */
    public UsageFooterUsageRecord(UsageFooter usageFooter) {
        super(UsageRecordType.USAGE_FOOTER_RECORD_TYPE, usageFooter);
    }

    /**
     * Constructor.
     */
    public UsageFooterUsageRecord() {
        // The data stays null until setData supplies a footer. The type is fixed as the footer
        // type.
        super(UsageRecordType.USAGE_FOOTER_RECORD_TYPE);
    }
}
