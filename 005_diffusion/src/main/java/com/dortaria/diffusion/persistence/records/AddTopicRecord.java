package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Persistence store record to indicate that a topic that is to be persisted.
 */
@Immutable
public class AddTopicRecord extends PersistenceRecord {
    /**
     * The store id and topic id form the TopicKey. The specification ids form the
     * TopicSpecificationKey.
     */
    private final int theStoreId;
    private final int theTopicId;
    private final int theSpecificationStoreId;
    private final int theSpecificationId;
    private final String thePath;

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
     */
    public AddTopicRecord(
            OperationType operationType,
            TopicState topicState,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path) {
        // Origin packs the operation type into the high four bits and the topic state into the low
        // four.
        this(
                toOrigin(operationType, topicState),
                storeId,
                topicId,
                specificationStoreId,
                specificationId,
                path);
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
     */
    public AddTopicRecord(
            final byte origin,
            int storeId,
            int topicId,
            int specificationStoreId,
            int specificationId,
            String path) {
        super(origin);
        theStoreId = storeId;
        theTopicId = topicId;
        theSpecificationStoreId = specificationStoreId;
        theSpecificationId = specificationId;
        thePath = path;
    }

    @Override
    public Type getType() {
        return Type.ADD_TOPIC;
    }

    /**
     * Get the store id of the topic.
     *
     * @return the store id of the topic
     */
    public final int getStoreId() {
        return theStoreId;
    }

    /**
     * Get the id of the topic.
     *
     * @return the id of the topic
     */
    public final int getTopicId() {
        return theTopicId;
    }

    /**
     * Get the store id of the topic specification.
     *
     * @return the store id of the topic specification
     */
    public final int getSpecificationStoreId() {
        return theSpecificationStoreId;
    }

    /**
     * Get the id of the topic specification.
     *
     * @return the id of the topic specification
     */
    public final int getSpecificationId() {
        return theSpecificationId;
    }

    /**
     * Get the topic path.
     *
     * @return the topic path
     */
    public final String getPath() {
        return thePath;
    }

    /**
     * Override the specification of this record.
     *
     * @param specificationKey the new specification key to use
     * @return a record with the new specification
     */
    public final AddTopicRecord withNewSpecification(TopicSpecificationKey specificationKey) {
        final int specificationStoreId = specificationKey.getStoreId();
        final int specificationId = specificationKey.getSpecificationId();

        // Returns the same instance when the key already matches, so no new record is built.
        if (specificationStoreId == theSpecificationStoreId && specificationId == theSpecificationId) {
            return this;
        }

        // Dispatches to the overridable form, so a subclass keeps its own state.
        // AddAndSetTopicRecord keeps its value this way.
        return withNewSpecification(specificationStoreId, specificationId);
    }

    /**
     * Create a new record with the same content as this record but with the
     * specification overridden.
     *
     * @param specificationStoreId the store id of the new specification
     * @param specificationId the id of the new specification
     * @return a record with the new specification
     */
    protected AddTopicRecord withNewSpecification(int specificationStoreId, int specificationId) {
        return new AddTopicRecord(
                origin(),
                theStoreId,
                theTopicId,
                specificationStoreId,
                specificationId,
                thePath);
    }

    /**
     * Applies an update to a topic. This results in an
     * {@link AddAndSetTopicRecord} holding the updated value. A delta cannot be
     * applied to a topic without a value.
     *
     * @param record the record to apply
     * @param dataType the data type required to apply a delta
     * @return a record with the update applied
     * @throws PersistenceException if the updates cannot be applied in the current sequence
     */
    public AddAndSetTopicRecord applyUpdate(UpdateTopicRecord record, DataType<?> dataType)
            throws PersistenceException {
        // Produces a new record carrying the data as its value. This record is left unchanged.
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            return new AddAndSetTopicRecord(
                    origin(),
                    theStoreId,
                    theTopicId,
                    theSpecificationStoreId,
                    theSpecificationId,
                    thePath,
                    record.getData());
        }
        else {
            // A delta needs a base value, and a plain add-topic record has none. The sequence is
            // rejected rather than guessed.
            throw new PersistenceException("Delta [" + record + "] without value for topic [" + this + ']');
        }
    }

    /**
     * Builds a new AddTopicRecord based on the given candidate that preserves any state that has been modified in the
     * current record.
     *
     * @param newRecord the new record
     *
     * @return a new AddTopicRecord
     */
    public AddTopicRecord remap(AddTopicRecord newRecord) {
        // The default lets the new record replace this one outright. Subclasses holding extra
        // state override this to carry that state across.
        return newRecord;
    }

    /**
     * Returns a key for this record.
     *
     * @return a key for this record
     */
    public final TopicKey getKey() {
        // The key covers only the store and topic ids. Path, specification and origin are not part
        // of it.
        return new TopicKey(theStoreId, theTopicId);
    }

    /**
     * Returns the specification key for this record.
     *
     * @return the specification key for this record
     */
    public final TopicSpecificationKey getSpecificationKey() {
        return new TopicSpecificationKey(theSpecificationStoreId, theSpecificationId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.addTopic(this, recordNumber);
    }

    @Override
    public int hashCode() {
        // Origin is hashed too, so two records for the same topic from different operations
        // differ.
        return
                Objects.hash(
                        origin(),
                        theStoreId,
                        theTopicId,
                        theSpecificationStoreId,
                        theSpecificationId,
                        thePath);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class comparison means an AddTopicRecord never equals an AddAndSetTopicRecord with
        // the same fields. A null path makes equals throw.
        if (obj == null || getClass() != obj.getClass()) return false;
        AddTopicRecord other = (AddTopicRecord) obj;
        return
                (origin() == other.origin()) &&
                (theStoreId == other.theStoreId) &&
                (theTopicId == other.theTopicId) &&
                (theSpecificationStoreId == other.theSpecificationStoreId) &&
                (theSpecificationId == other.theSpecificationId) &&
                (thePath.equals(other.thePath));
    }

    /**
     * To string extra.
     *
     * @return the string
     */
    protected String toStringExtra() {
        return "";
    }

    @Override
    public String toString() {
        // For store 1, topic 2, specification 3.4 and path a/b this gives "ADD_TOPIC Topic
        // Key=1.2, Specification Key=3.4, Path=a/b", then any extra text, then the origin in
        // parentheses.
        return
                getType() + " Topic Key=" +
                theStoreId + '.' + theTopicId +
                ", Specification Key=" +
                theSpecificationStoreId + '.' + theSpecificationId +
                ", Path=" + thePath +
                toStringExtra() + " " +
                super.toString();
    }
}
