package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records an update of a topic: either its new value or a delta to apply
 * to its current value.
 */
@Immutable
public final class UpdateTopicRecord extends PersistenceRecord {

    /**
     * The kind of update.
     */
    public enum UpdateType {
        /**
         * The data is the topic's new value.
         */
        VALUE,
        /**
         * The data is a binary delta to apply to the topic's value.
         */
        DELTA
    }

    private final int theStoreId;
    private final int theTopicId;
    private final UpdateType theUpdateType;
    private final IBytes theData;

    /**
     * Constructor.
     *
     * @param operationType the operation type that generated this record
     * @param topicState the topic state when this record was generated
     * @param storeId the store id of the topic
     * @param topicId the id of the topic
     * @param updateType whether the data is a value or a delta
     * @param data the value or delta
     */
    public UpdateTopicRecord(
            OperationType operationType,
            TopicState topicState,
            int storeId,
            int topicId,
            UpdateType updateType,
            IBytes data) {
        this(toOrigin(operationType, topicState), storeId, topicId, updateType, data);
    }

    /**
     * Constructor.
     *
     * @param origin the raw origin that produced this record
     * @param storeId the store id of the topic
     * @param topicId the id of the topic
     * @param updateType whether the data is a value or a delta
     * @param data the value or delta
     */
    public UpdateTopicRecord(byte origin, int storeId, int topicId, UpdateType updateType, IBytes data) {
        super(origin);
        theStoreId = storeId;
        theTopicId = topicId;
        theUpdateType = updateType;
        theData = data;
    }

    @Override
    public Type getType() {
        return Type.UPDATE_TOPIC;
    }

    /**
     * @return the store id of the topic
     */
    public int getStoreId() {
        return theStoreId;
    }

    /**
     * @return the id of the topic
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return whether the data is a value or a delta
     */
    public UpdateType getUpdateType() {
        return theUpdateType;
    }

    /**
     * @return the value or delta
     */
    public IBytes getData() {
        return theData;
    }

    /**
     * @return a key for the topic updated
     */
    public TopicKey getKey() {
        return new TopicKey(theStoreId, theTopicId);
    }

    /**
     * @param key the key of a topic
     * @return this update applied to the topic with the given key
     */
    public UpdateTopicRecord withTopicKey(TopicKey key) {
        return new UpdateTopicRecord(origin(), key.getStoreId(), key.getTopicId(), theUpdateType, theData);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.updateTopic(this, recordNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(origin(), theStoreId, theTopicId, theUpdateType, theData);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final UpdateTopicRecord other = (UpdateTopicRecord) obj;
        return
                (origin() == other.origin()) &&
                (theStoreId == other.theStoreId) &&
                (theTopicId == other.theTopicId) &&
                (theUpdateType == other.theUpdateType) &&
                theData.equalBytes(other.theData);
    }

    @Override
    public String toString() {
        return new StringBuilder(64)
                .append(Type.UPDATE_TOPIC)
                .append(" Topic Key=")
                .append(theStoreId)
                .append('.')
                .append(theTopicId)
                .append(", ")
                .append(theUpdateType)
                .append('=')
                .append(theData)
                .append(' ').append(super.toString())
                .toString();
    }
}
