package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

/**
 * Base class for persistence store persisted records.
 *
 */
public abstract class PersistenceRecord implements FileRecord {
    /**
     * High four bits hold the operation type and the low four hold the topic state.
     */
    private final byte theOrigin;

    /**
     * Converts an {@link OperationType} and a {@link TopicState} into a byte
     * representation suitable for recording on the log.
     *
     * @param operationType the operation type
     * @param topicState the topic state
     *
     * @return a byte representation of the operation type and topic state
     */
    public static byte toOrigin(OperationType operationType, TopicState topicState) {
        // Both bytes must lie in 0..15, or the fields overlap. For example, operation 2 and state
        // 1 give (2 << 4) | 1 = 33.
        return (byte) ((operationType.toByte() << 4) | topicState.toByte());
    }

    /**
     * Constructor.
     *
     * @param operationType the operation that generated this record
     * @param topicState the state of the topic when this record was generated
     */
    protected PersistenceRecord(OperationType operationType, TopicState topicState) {
        this(toOrigin(operationType, topicState));
    }

    /**
     * Constructor.
     *
     * @param origin the raw origin that produced this record
     */
    protected PersistenceRecord(final byte origin) {
        this.theOrigin = origin;
    }

    /**
     * @return the operation type that generated this record
     */
    public final OperationType operationType() {
        try {
            // The shift sign-extends a negative byte, so the mask is needed. For example, origin
            // -109 shifts to -7, and -7 & 0x0F = 9.
            return OperationType.fromByte((byte) ((theOrigin >> 4) & 0b00001111));
        }

        catch (IllegalArgumentException ex) {
            // An unknown code yields null instead of throwing, so toString works for any origin
            // byte.
            return null;
        }
    }

    /**
     * @return the state of the topic when this record was generated
     */
    public final TopicState topicState() {
        try {
            return TopicState.fromByte((byte) (theOrigin & 0b00001111));
        }

        catch (IllegalArgumentException ex) {
            // Unknown state codes also yield null.
            return null;
        }
    }

    /**
     * @return the raw encoded representation of the operation and topic state
     */
    public final byte origin() {
        return theOrigin;
    }

    public abstract void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);

        sb
                .append('(')
                .append(operationType())
                .append(", ")
                .append(topicState())
                .append(')');

        return sb.toString();
    }
}
