package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.Bytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link TopicConstraint topic constraining} expression which constrains
 * a topic's value.
 *
 */
@Immutable
public final class TopicValueConstraint extends TopicConstraint {

    private final UpdateConstraint.Operator theOperator;
    private final ConstraintValueType theValueType;
    private final Bytes theBytes;

    /**
     * Constructor.
     *
     * @param operator the {@link UpdateConstraint.Operator}
     * @param valuetype the {@link ConstraintValueType}
     * @param bytes the bytes for the constraint value to compare against
     */
    public TopicValueConstraint(UpdateConstraint.Operator operator, ConstraintValueType valuetype, Bytes bytes) {
        super((byte) 2);
        theOperator = operator;
        theValueType = valuetype;
        theBytes = bytes;
    }

    @Override
    boolean andBlockedFor(Constraint other) {
        return other instanceof NoValueConstraint ||
            other instanceof PartialJSONImpl ||
            (other instanceof CompoundConstraint && other.andBlockedFor(this));
    }

    /**
     * @return The {@link UpdateConstraint.Operator} to use.
     */
    public UpdateConstraint.Operator getOperator() {
        return theOperator;
    }

    /**
     * @return The {@link ConstraintValueType}.
     */
    public ConstraintValueType getValueType() {
        return theValueType;
    }

    /**
     * @return Bytes representing the value to use when applying the constraint.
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
        return theOperator == other.theOperator &&
            theValueType == other.theValueType &&
            theBytes.equals(other.theBytes);
    }

    @Override
    public String toString() {
        return "Value " + theOperator + " " + theValueType + " [" + theBytes + "]";
    }
}
