package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records when a topic should be removed from the file.
 *
 */
@Immutable
public final class RemoveTopicRecord extends PersistenceRecord {
    /**
     * A removal is identified only by the topic key. No path or specification is recorded.
     */
    private final int theStoreId;
    private final int theTopicId;

    /**
     * Constructor.
     *
     * @param operationType the operation type that generated this record
     * @param topicState the topic state when this record was generated
     * @param storeId the store id of the topic to be removed
     * @param topicId the id of the topic to be removed
     */
    public RemoveTopicRecord(OperationType operationType, TopicState topicState, int storeId, int topicId) {
        // Origin is packed from the operation type and topic state.
        super(operationType, topicState);
        theStoreId = storeId;
        theTopicId = topicId;
    }

    /**
     * Constructor.
     *
     * @param origin the raw origin that produced this record
     * @param storeId the store id of the topic to be removed
     * @param topicId the id of the topic to be removed
     */
    public RemoveTopicRecord(final byte origin, int storeId, int topicId) {
        super(origin);
        theStoreId = storeId;
        theTopicId = topicId;
    }

    @Override
    public Type getType() {
        return Type.REMOVE_TOPIC;
    }

    /**
     * Get the store id of the topic to be removed.
     *
     * @return the store id of the topic to be removed
     */
    public int getStoreId() {
        return theStoreId;
    }

    /**
     * Get the id of the topic to be removed.
     *
     * @return the id of the topic to be removed
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * Returns a key for this record.
     *
     * @return a key for this record
     */
    public TopicKey getKey() {
        // Built on each call. It is equal by value to the key of the matching AddTopicRecord.
        return new TopicKey(theStoreId, theTopicId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.removeTopic(this, recordNumber);
    }

    @Override
    public int hashCode() {
        // Origin takes part in hashCode and equals, so removals of one topic from different
        // operations are unequal.
        return Objects.hash(origin(), theStoreId, theTopicId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        RemoveTopicRecord other = (RemoveTopicRecord) obj;
        return
                (origin() == other.origin()) &&
                (theStoreId == other.theStoreId) &&
                (theTopicId == other.theTopicId);
    }

    @Override
    public String toString() {
        // For store 1 and topic 2 this gives "REMOVE_TOPIC Topic Key=1.2", followed by the origin
        // in parentheses.
        return new StringBuilder(64)
                .append(Type.REMOVE_TOPIC)
                .append(" Topic Key=")
                .append(theStoreId)
                .append('.')
                .append(theTopicId)
                .append(' ').append(super.toString())
                .toString();
    }
}
