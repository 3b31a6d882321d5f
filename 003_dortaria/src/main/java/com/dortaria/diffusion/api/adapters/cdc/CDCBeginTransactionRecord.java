package com.dortaria.diffusion.api.adapters.cdc;

import java.util.Date;

/**
 * This interface marks the beginning of a database transaction.
 */
@Deprecated
public interface CDCBeginTransactionRecord extends CDCRecord {
    /**
     * Returns the sequence number of this record.
     *
     * @return
     *      The sequence number.
     */
    long getSequenceNumber();

    /**
     * Returns the transaction identifier for the unit of work.
     *
     * @return
     *      The transaction identifier.
     */
    int getTransactionID();

    /**
     * Returns the start time of the unit of work.
     *
     * @return
     *      The start time.
     */
    long getStartTime();

    /**
     * Returns the start date of the unit of work.
     *
     * @return
     *      The start date.
     */
    Date getStartDate();

    /**
     * Gets the user identifier.
     *
     * @return
     *      the user identifier.
     */
    int getUserID();
}
