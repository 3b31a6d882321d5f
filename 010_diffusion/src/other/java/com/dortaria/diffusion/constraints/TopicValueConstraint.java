package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.Bytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A constraint on a value (of a selected topic).
 */
@Immutable
public final class TopicValueConstraint extends TopicConstraint {

    private final UpdateConstraint.Operator theOperator;
    private final ConstraintValueType theValueType;
    private final Bytes theBytes;

    /**
     * Constructor.
     *
     * @param operator The operator to apply.
     * @param valueType The type of the value.
     * @param bytes The value, as bytes.
     */
    public TopicValueConstraint(UpdateConstraint.Operator operator, ConstraintValueType valueType, Bytes bytes) {
        // The id 2 is what identifies this constraint type to the serialisers.
        super((byte) 2);

        theOperator = operator;
        theValueType = valueType;
        theBytes = bytes;
    }

    /**
     * Cannot be combined with a no-value or partial JSON constraint. For a compound constraint,
     * that constraint decides, given this. Another TopicValueConstraint is not blocked here.
     */
    @Override
    boolean andBlockedFor(Constraint other) {
        return (other instanceof NoValueConstraint) || (other instanceof PartialJSONImpl)
            || ((other instanceof CompoundConstraint) && other.andBlockedFor(this));
    }

    /**
     * Get the operator to apply.
     *
     * @return the operator to apply
     */
    public UpdateConstraint.Operator getOperator() {
        return theOperator;
    }

    /**
     * Get the type of the value.
     */
    public ConstraintValueType getValueType() {
        return theValueType;
    }

    /**
     * Get the value bytes.
     */
    public Bytes getBytes() {
        return theBytes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theOperator, theValueType, theBytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TopicValueConstraint other = (TopicValueConstraint) o;
        // The bytes must be non-null, since equals is called on them directly.
        return theOperator == other.theOperator
            && theValueType == other.theValueType
            && theBytes.equals(other.theBytes);

    }

    @Override
    public String toString() {
        return "Value " + theOperator + " " + theValueType + " [" + theBytes + "]";
    }
}
