package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Objects;

/**
 * Support for creating constraints.
 */
public final class ConstraintFactory implements UpdateConstraint.Factory {

    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types that encode constraint values
     */
    public ConstraintFactory(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    /**
     * @param operator an operator
     * @return true if the operator tests equality or inequality; IS tests
     *         the equality of the encoded values
     */
    public static boolean isEqualityOperator(Operator operator) {
        return operator == Operator.IS || operator == Operator.EQ || operator == Operator.NE;
    }

    @Override
    public UpdateConstraint locked(Session.SessionLock lock) {
        return new Locked(Objects.requireNonNull(lock, "lock is null"));
    }

    /**
     * IS compares the encoded value of any data type, or the given bytes. The other operators
     * take a Long, an Integer (widened to Long) or a Double, and a String with EQ and NE.
     *
     * @throws IllegalArgumentException if the value is not supported with the operator
     */
    @Override
    public UpdateConstraint value(Operator operator, Object constraintValue) {
        Objects.requireNonNull(operator, "operator is null");
        final Object value = constraintValue instanceof Integer ?
            Long.valueOf((Integer) constraintValue) : Objects.requireNonNull(constraintValue, "value is null");
        if (operator == Operator.IS && value instanceof Bytes) {
            return new TopicValueConstraint(operator, ConstraintValueType.BINARY, (Bytes) value);
        }
        if (operator != Operator.IS && !(value instanceof Long || value instanceof Double ||
            value instanceof String && isEqualityOperator(operator))) {
            throw new IllegalArgumentException("value type " + value.getClass().getSimpleName() +
                " is not supported with the " + operator + " operator");
        }
        @SuppressWarnings("unchecked")
        final DataType<Object> dataType = dataTypes.getByClass((Class<Object>) value.getClass());
        return new TopicValueConstraint(
            operator,
            operator == Operator.IS ? ConstraintValueType.BINARY : ConstraintValueType.fromDataType(dataType),
            dataType.toBytes(value));
    }

    @Override
    public UpdateConstraint noValue() {
        return NoValueConstraint.get();
    }

    @Override
    public UpdateConstraint noTopic() {
        return NoTopic.get();
    }

    @Override
    public UpdateConstraint.PartialJSON jsonValue() {
        return new PartialJSONImpl(dataTypes);
    }
}
