package com.dortaria.diffusion.api.adapters.cdc;

import java.util.Date;

/**
 * This interface marks the commit of a database transaction.
 */
@Deprecated
public interface CDCCommitRecord extends CDCRecord {
    /**
     * Gets the sequence number of this record.
     *
     * @return the sequence number
     */
    long getSequenceNumber();

    /**
     * Gets the transaction identifier for the unit of work.
     *
     * @return the transaction identifier.
     */
    int getTransactionID();

    /**
     * Gets the commit time of the unit of work.
     *
     * @return the commit time.
     */
    long getCommitTime();

    /**
     * Gets the commit date of the unit of work.
     *
     * @return the commit date.
     */
    Date getCommitDate();
}
