package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Record of a topic that is added together with a value.
 */
@ThreadSafe
public final class AddAndSetTopicRecord extends AddTopicRecord {

    /**
     * The only mutable state in the record. applyUpdate replaces it under this object's lock, so
     * readers go through getValue, and hashCode and equals change whenever an update is applied.
     */
    @GuardedBy("this")
    private IBytes value;

    /**
     * Constructor.
     *
     * @param operationType the operation type
     * @param topicState the topic state
     * @param storeId the store id of the topic
     * @param topicId the id of the topic
     * @param specificationStoreId the store id of the topic specification
     * @param specificationId the id of the topic specification
     * @param path the topic path
     * @param value the topic value
     */
    public AddAndSetTopicRecord(
            OperationType operationType,
            TopicState topicState,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path,
            IBytes value) {
        // Packs the operation type and topic state into the single origin byte before delegating.
        this(
                toOrigin(operationType, topicState),
                storeId,
                topicId,
                specificationStoreId,
                specificationId,
                path,
                value);
    }

    /**
     * Constructor.
     *
     * @param origin the origin
     * @param storeId the store id of the topic
     * @param topicId the id of the topic
     * @param specificationStoreId the store id of the topic specification
     * @param specificationId the id of the topic specification
     * @param path the topic path
     * @param value the topic value
     */
    public AddAndSetTopicRecord(
            final byte origin,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path,
            IBytes value) {
        super(origin, storeId, topicId, specificationStoreId, specificationId, path);
        this.value = value;
    }

    @Override
    public Type getType() {
        return Type.ADD_AND_SET_TOPIC;
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public synchronized IBytes getValue() {
        return value;
    }

    private synchronized void setValue(IBytes newValue) {
        this.value = newValue;
    }

    /**
     * Copies the current value reference into the new record. A later setValue on this record does
     * not affect the copy.
     */
    @Override
    protected AddAndSetTopicRecord withNewSpecification(int specificationStoreId, int specificationId) {
        return new AddAndSetTopicRecord(
                origin(),
                getStoreId(),
                getTopicId(),
                specificationStoreId,
                specificationId,
                getPath(),
                getValue());
    }

    @Override
    public AddAndSetTopicRecord applyUpdate(UpdateTopicRecord record, DataType<?> dataType)
            throws PersistenceException {
        // A VALUE update replaces the whole value. Any other update type is treated as a binary
        // delta against the current value.
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            setValue(record.getData());
        }
        else {
            @SuppressWarnings("unchecked")
            final DeltaType<Bytes, BinaryDelta> deltaType =
                    (DeltaType<Bytes, BinaryDelta>) dataType.serializedBinaryDeltaType();
            // The delta is decoded outside the lock. Only the read-apply-write of the value must
            // be atomic, so that a concurrent setValue cannot be lost between them.
            final BinaryDelta binaryDelta = deltaType.readDelta(record.getData());
            synchronized (this) {
                setValue(IBytes.toIBytes(deltaType.apply(value, binaryDelta)));
            }
        }
        // Unlike the base class, this returns the same instance, mutated in place.
        return this;
    }

    @Override
    public AddTopicRecord remap(AddTopicRecord newRecord) {
        // A replacing record that already holds a value wins. Otherwise this record's value is
        // kept under the new record's identity.
        if (newRecord instanceof AddAndSetTopicRecord) {
            // The new record carries its own value
            return newRecord;
        }
        else {
            // The new record has no value, so carry over this record's value
            return new AddAndSetTopicRecord(
                    newRecord.origin(),
                    newRecord.getStoreId(),
                    newRecord.getTopicId(),
                    newRecord.getSpecificationStoreId(),
                    newRecord.getSpecificationId(),
                    newRecord.getPath(),
                    getValue());
        }
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.addAndSetTopic(this, recordNumber);
    }

    @Override
    public int hashCode() {
        // Assumes the value is non-null.
        return super.hashCode() * 31 + getValue().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals returns false unless obj has exactly this class, so the cast only runs on
        // an AddAndSetTopicRecord. Values are compared by content.
        return super.equals(obj) && getValue().equalBytes(((AddAndSetTopicRecord) obj).getValue());
    }

    @Override
    public String toStringExtra() {
        return ", Value=" + getValue();
    }
}
