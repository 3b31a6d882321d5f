package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This is a timeout record.
 */
@Deprecated
public interface CDCTimeoutRecord extends CDCRecord {
    /**
     * Gets the sequence number.
     *
     * @return the sequence number.
     */
    long getSequenceNumber();
}
