package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates a truncate has occurred.
 */
@Deprecated
public interface CDCTruncateRecord extends CDCRecord {
    /**
     * @return the sequence number of the message.
     */
    long getSequenceNumber();

    /**
     * @return the transaction ID of the unit of work.
     */
    int getTransactionID();
}
