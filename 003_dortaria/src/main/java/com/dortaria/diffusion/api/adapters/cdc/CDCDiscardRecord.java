package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates a transaction has been discarded.
 */
@Deprecated
public interface CDCDiscardRecord extends CDCRecord {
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
}
