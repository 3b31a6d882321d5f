package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Record to persist a topic specification.
 *
 */
@Immutable
public final class TopicSpecificationRecord extends PersistenceRecord {

    /**
     * The store id and specification id form the key that AddTopicRecord refers to through its
     * specification key.
     */
    private final int theStoreId;
    private final int theSpecificationId;
    private final InternalTopicSpecification<?> theSpecification;

    /**
     * Constructor.
     *
     * @param operationType the operation type
     * @param topicState the topic state
     * @param storeId the store id of the specification
     * @param specificationId the id of the specification
     * @param specification the topic specification
     */
    public TopicSpecificationRecord(
            OperationType operationType,
            TopicState topicState,
            int storeId,
            int specificationId,
            InternalTopicSpecification<?> specification) {
        // Origin is packed from the operation type and topic state.
        super(operationType, topicState);
        theStoreId = storeId;
        theSpecificationId = specificationId;
        theSpecification = specification;
    }

    /**
     * Constructor.
     *
     * @param origin the origin
     * @param storeId the store id of the specification
     * @param specificationId the id of the specification
     * @param specification the topic specification
     */
    public TopicSpecificationRecord(
            final byte origin,
            int storeId,
            int specificationId,
            InternalTopicSpecification<?> specification) {
        // Takes the origin byte as already encoded.
        super(origin);
        theStoreId = storeId;
        theSpecificationId = specificationId;
        theSpecification = specification;
    }

    @Override
    public Type getType() {
        return Type.TOPIC_SPECIFICATION;
    }

    /**
     * @return the store id
     */
    public int getStoreId() {
        return theStoreId;
    }

    /**
     * @return the specification id
     */
    public int getSpecificationId() {
        return theSpecificationId;
    }

    /**
     * @return the topic specification
     */
    public InternalTopicSpecification<?> getSpecification() {
        return theSpecification;
    }

    /**
     * Returns a key for this record.
     *
     * @return a key for this record
     */
    public TopicSpecificationKey getKey() {
        // Built on each call. It equals the specification key of every AddTopicRecord that names
        // this specification.
        return new TopicSpecificationKey(theStoreId, theSpecificationId);
    }

    @Override
    public void visit(PersistenceRecordsIterator.PersistenceRecordVisitor visitor, int recordNumber)
            throws PersistenceException {
        visitor.topicSpecification(this, recordNumber);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null specification, but equals would throw on one.
        return Objects.hash(origin(), theStoreId, theSpecificationId, theSpecification);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TopicSpecificationRecord other = (TopicSpecificationRecord) obj;
        // Origin is compared too, so the same specification recorded by different operations gives
        // unequal records.
        return
                (origin() == other.origin()) &&
                (theStoreId == other.theStoreId) &&
                (theSpecificationId == other.theSpecificationId) &&
                (theSpecification.equals(other.theSpecification));
    }

    @Override
    public String toString() {
        // For store 1 and specification 2 this gives "TOPIC_SPECIFICATION Specification Key=1.2,
        // ", then the specification, then the origin in parentheses.
        return new StringBuilder(128)
                .append(Type.TOPIC_SPECIFICATION)
                .append(" Specification Key=")
                .append(theStoreId)
                .append('.')
                .append(theSpecificationId)
                .append(", ")
                .append(theSpecification)
                .append(' ').append(super.toString())
                .toString();
    }
}
