package com.dortaria.diffusion.api.adapters.cdc;

import java.nio.ByteBuffer;

/**
 * Represents a CDC Record. This is the base interface and an instance that is
 * passed to any listeners. Type checking can be conducted using the is... set
 * of methods. Instances of specific interfaces can be obtained by casting.
 */
@Deprecated
public interface CDCRecord {
    /**
     * Gets the message payload. This contains the record data.
     */
    ByteBuffer getPayload();

    /**
     * Gets the message header.
     */
    ByteBuffer getHeader();

    /**
     * Identifies whether this is a (/an) begin transaction record.
     *
     * @return true if this is a begin transaction record.
     */
    boolean isBeginTransactionRecord();

    /**
     * Identifies whether this is a (/an) commit record.
     *
     * @return true if this is a commit record.
     */
    boolean isCommitRecord();

    /**
     * Identifies whether this is a (/an) delete record.
     *
     * @return true if this is a delete record.
     */
    boolean isDeleteRecord();

    /**
     * Identifies whether this is a (/an) discard record.
     *
     * @return true if this is a discard record.
     */
    boolean isDiscardRecord();

    /**
     * Identifies whether this is a (/an) error record.
     *
     * @return true if this is an error record.
     */
    boolean isErrorRecord();

    /**
     * Identifies whether this is a (/an) insert record.
     *
     * @return true if this is an insert record.
     */
    boolean isInsertRecord();

    /**
     * Identifies whether this is a (/an) rollback record.
     *
     * @return true if this is a rollback record.
     */
    boolean isRollbackRecord();

    /**
     * Identifies whether this is a (/an) metadata record.
     *
     * @return true if this is a metadata record.
     */
    boolean isMetadataRecord();

    /**
     * Identifies whether this is a (/an) timeout record.
     *
     * @return true if this is a timeout record.
     */
    boolean isTimeoutRecord();

    /**
     * Identifies whether this is a (/an) truncate record.
     *
     * @return true if this is a truncate record.
     */
    boolean isTruncateRecord();

    /**
     * Identifies whether this is a (/an) update before record.
     *
     * @return true if this is an update before record.
     */
    boolean isUpdateBeforeRecord();

    /**
     * Identifies whether this is a (/an) update after record.
     *
     * @return true if this is an update after record.
     */
    boolean isUpdateAfterRecord();

    /**
     * Identifies whether this record type has user data or not.
     *
     * @return true if the record type has user data.
     */
    boolean hasUserData();

    /**
     * Gets the user data for the record.
     *
     * @return the user data.
     */
    int getUserData();

    /**
     * Identifies whether this is an operational record or not.
     *
     * @return true if this record is an operation record.
     */
    boolean isOperationalRecord();
}
