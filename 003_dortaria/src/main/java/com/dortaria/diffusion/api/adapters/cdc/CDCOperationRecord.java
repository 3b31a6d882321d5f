package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This is a superinterface for all of the CDC record types that
 * update the database.
 */
@Deprecated
public interface CDCOperationRecord extends CDCRecord {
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
     * Gets the flags of this operation record.
     *
     * @return the flags.
     */
    int getFlags();
}
