/*
 * Builds an immutable constraint on a topic's JSON value from two parts: a map from JSON pointers
 * to conditions that the value at each pointer must meet, and a set of pointers that must be
 * absent. Every with or without call copies both collections, changes the copy and returns a new
 * instance, moving the pointer out of the collection it leaves. with checks the operator against
 * the value's class in validateValue, encodes the value to bytes according to its class, and
 * stores the operator, value type and bytes as a JSONCondition.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An implementation of the {@link PartialJSON} interface.
 */
@Immutable
public final class PartialJSONImpl extends TopicConstraint implements UpdateConstraint.PartialJSON {

    /**
     * Fixed single-byte encodings that with uses for a null value and for Boolean values,
     * bypassing the data types service.
     */
    static final Bytes CBOR_NULL = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xf6});

    static final Bytes CBOR_TRUE = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xf5});

    static final Bytes CBOR_FALSE = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xf4});

    private final DataTypes dataTypes;
    private final Map<JSONPointer, JSONCondition> withValues;
    private final Set<JSONPointer> withoutValues;

    /**
     * Starts with no required values and no required absences.
     */
    public PartialJSONImpl(DataTypes dataTypes) {
        this(dataTypes, new HashMap<>(), new HashSet<>());
    }

    /**
     * Constructor.
     *
     * @param dataTypes Service for converting between types.
     * @param withValues The set of values that should be present.
     * @param withoutValues The set of values that should be absent.
     */
    public PartialJSONImpl(
        DataTypes dataTypes,
        Map<JSONPointer, JSONCondition> withValues,
        Set<JSONPointer> withoutValues) {
        super((byte) 6);

        this.dataTypes = dataTypes;
        // The collections are stored as passed in, with no copy made here, so an instance stays
        // unchanged only while the supplied collections are not altered elsewhere.
        this.withValues = withValues;
        this.withoutValues = withoutValues;
    }

    /**
     * Returns true for a no-value or topic value constraint. For a compound constraint the
     * question is handed back to it with this instance, so a Conjunction answers from its own
     * operands.
     */
    @Override
    boolean andBlockedFor(Constraint other) {
        return (other instanceof NoValueConstraint) || (other instanceof TopicValueConstraint)
            || ((other instanceof CompoundConstraint) && other.andBlockedFor(this));
    }

    /**
     * Returns a read-only view that reflects the stored map rather than a copy of it.
     */
    public Map<JSONPointer, JSONCondition> getWithValues() {
        return Collections.unmodifiableMap(withValues);
    }

    public Set<JSONPointer> getWithoutValues() {
        return Collections.unmodifiableSet(withoutValues);
    }

    @Override
    public <V> PartialJSONImpl with(String pointerString, Class<V> valueClass, V value) {
        // Delegates with Operator.IS, so the value is handled exactly as it is by the operator
        // form.
        return with(pointerString, Operator.IS, value);
    }

    @Override
    public PartialJSONImpl with(String pointerString, Operator operator, Object suppliedValue) {
        // A null pointer string fails with a NullPointerException before the operator is checked.
        JSONPointer pointer = JSONPointer.parse(Objects.requireNonNull(pointerString, "pointer is null"));
        Objects.requireNonNull(operator, "operator is null");

        Bytes valueBytes;
        ConstraintValueType valueType;
        if (suppliedValue == null) {
            // A null value is accepted only with an equality operator and is stored as the null
            // encoding with type NULL. Any other operator throws.
            if (ConstraintFactory.isEqualityOperator(operator)) {
                valueBytes = CBOR_NULL;
                valueType = ConstraintValueType.NULL;
            }
            else {
                throw new IllegalArgumentException("Invalid operator for null value");
            }
        }
        else {
            Class<?> suppliedClass = validateValue(operator, suppliedValue);

            // Remap Integer to Long
            Object value;
            Class<?> valueClass;
            // Integers are widened so they share the Long data type, so 5 is encoded as 5L.
            if (suppliedClass == Integer.class) {
                value = ((Integer) suppliedValue).longValue();
                valueClass = Long.class;
            }
            else {
                value = suppliedValue;
                valueClass = suppliedClass;
            }

            // Bytes values arrive here only with IS, because validateValue returns Bytes.class for
            // no other operator.
            if (valueClass == Bytes.class) {
                valueType = ConstraintValueType.BINARY;
                valueBytes = (Bytes) value;
            }
            else if (valueClass == Boolean.class) {
                valueType = ConstraintValueType.BOOLEAN;
                valueBytes = ((boolean) value) ? CBOR_TRUE : CBOR_FALSE;
            }
            else {
                // Strings, Longs and Doubles are encoded by the data type registered for their
                // class, which also supplies the value type.
                DataType dataType = dataTypes.getByClass(valueClass);
                valueBytes = dataType.toBytes(value);
                valueType = ConstraintValueType.fromDataType(dataType);
            }
        }

        // Create a new copy of withValues with the new pointer
        Map<JSONPointer, JSONCondition> newWithValues = new HashMap<>(withValues);
        // IS always records BINARY as the value type, while other operators keep the type worked
        // out above. So with("/a", EQ, 5) stores EQ, the Long data type's value type and the
        // encoded 5L.
        newWithValues.put(pointer, new JSONCondition(
            operator,
            operator == Operator.IS ? ConstraintValueType.BINARY : valueType,
            valueBytes));

        // Copy withoutValues, removing pointer if present
        Set<JSONPointer> newWithoutValues = new HashSet<>(withoutValues);
        // Removing the pointer keeps it from being both required and required absent.
        newWithoutValues.remove(pointer);

        return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
    }

    /**
     * Check a value is valid with an operator.
     *
     * @param operator The operator
     * @param value The value
     *
     * @return The class of the validated value.
     */
    private static Class<?> validateValue(Operator operator, Object value) {
        // Checked before the class tests so that Bytes with IS skip them. Bytes with any other
        // operator reach the unsupported-type error.
        if (operator == Operator.IS && value instanceof Bytes) {
            return Bytes.class;
        }

        Class<?> valueClass = value.getClass();
        if (valueClass == Boolean.class) {
            // The rules are: Boolean needs EQ, String needs an equality operator, Long, Double and
            // Integer accept any operator, and every other class throws. So with("/x", GT, true)
            // throws.
            if (operator != Operator.EQ) {
                throw new IllegalArgumentException("Invalid operator for Boolean value");
            }
        }
        else if (valueClass == String.class) {
            if (!ConstraintFactory.isEqualityOperator(operator)) {
                throw new IllegalArgumentException("Invalid operator for String value");
            }
        }
        else if (valueClass != Long.class && valueClass != Double.class && valueClass != Integer.class) {
            throw new IllegalArgumentException("value type "
                + valueClass.getSimpleName()
                + " is not supported with the "
                + operator
                + " operator");
        }

        return valueClass;
    }

    @Override
    public PartialJSONImpl without(String pointer) {
        JSONPointer parsed = JSONPointer.parse(Objects.requireNonNull(pointer, "pointer is null"));

        // Copy withValues, removing pointer if present
        Map<JSONPointer, JSONCondition> newWithValues = new HashMap<>(withValues);
        // Mirrors with: the pointer leaves the required values and joins the required absences.
        newWithValues.remove(parsed);

        // Copy withoutValues, adding pointer
        Set<JSONPointer> newWithoutValues = new HashSet<>(withoutValues);
        newWithoutValues.add(parsed);

        return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
    }

    @Override
    public String toString() {
        return "PartialJSON[with=" + withValues + ", without=" + withoutValues + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PartialJSONImpl that = (PartialJSONImpl) o;

        // dataTypes takes no part in equality or hashing; only the two collections are compared.
        return withValues.equals(that.withValues) && withoutValues.equals(that.withoutValues);

    }

    @Override
    public int hashCode() {
        return Objects.hash(withValues, withoutValues);
    }

    /**
     * Data type for an operator/value type/value triple.
     */
    public static final class JSONCondition {

        private final Operator theOperator;
        private final ConstraintValueType theValueType;
        private final Bytes theBytes;

        /**
         * Create JSON condition.
         */
        public JSONCondition(Operator operator, ConstraintValueType valueType, Bytes bytes) {
            theOperator = operator;
            theValueType = valueType;
            theBytes = bytes;
        }

        /**
         * @return The operator
         */
        public Operator getOperator() {
            return theOperator;
        }

        /**
         * @return The expected type of value
         */
        public ConstraintValueType getValueType() {
            return theValueType;
        }

        /**
         * @return The expected value, as bytes.
         */
        public Bytes getBytes() {
            return theBytes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(theOperator, theValueType, theBytes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof JSONCondition)) {
                return false;
            }

            JSONCondition other = (JSONCondition) obj;
            // Bytes are compared with Objects.equals, so conditions holding null bytes compare
            // without error.
            return theOperator == other.theOperator
                && theValueType == other.theValueType
                && Objects.equals(theBytes, other.theBytes);
        }

        @Override
        public String toString() {
            return theOperator + " " + theValueType + " " + theBytes;
        }
    }
}
