/*
 * Tests whether a string field at a JSON pointer in a CBOR document equals, or differs from, a
 * fixed text. The text is encoded to UTF-8 once in the constructor and the operator is mapped to
 * one of two shared functions, so isTrue only reads the scalar and compares bytes through
 * stringEquals. Equality and hashing use the operator, pointer and byte content.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link Condition} which evaluates equality of a string value in a CBOR blob
 * against a provided value.
 */
@Immutable
public final class StringCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(StringCondition.class);
    private static final BiFunction<CborScalar, byte[], Boolean> EQUALS_FUNCTION =
            (lazy, other) -> lazy.stringEquals(other);
    private static final BiFunction<CborScalar, byte[], Boolean> NOT_EQUALS_FUNCTION =
            (lazy, other) -> !lazy.stringEquals(other);
    private final JSONPointer thePointer;
    /**
     * Held as UTF-8 bytes so each evaluation compares against the encoded form without
     * re-encoding; "é" becomes the two bytes C3 A9.
     */
    private final byte[] theUtf8Bytes;
    private final BiFunction<CborScalar, byte[], Boolean> theFunction;

    /**
     * Constructor.
     *
     * @param pointer       The JSON pointer within the CBOR blobs to check.
     * @param operator      The operator to use to check equality.
     * @param value         The value to check against.
     *
     * @throws InvalidProcessException
     *         If the operator provided isn't supported for the type.
     */
    public StringCondition(JSONPointer pointer, Operator operator, String value)
            throws InvalidProcessException {
        super(operator);
        thePointer = pointer;
        // A null value throws NullPointerException here, before the operator is checked.
        theUtf8Bytes = value.getBytes(StandardCharsets.UTF_8);
        switch (operator) {
            case EQUALS:
                theFunction = EQUALS_FUNCTION;
                break;
            case NOT_EQUALS:
                theFunction = NOT_EQUALS_FUNCTION;
                break;
            // Only the two equality operators are accepted; ordering operators and MATCHES are
            // rejected here.
            default:
                throw new InvalidProcessException(
                        "Unsupported string operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // NOT_EQUALS negates the same byte comparison, so it is true whenever stringEquals is
            // false for the read field.
            return theFunction.apply(cursor.readScalar(thePointer), theUtf8Bytes);
        }
        catch (InvalidCborException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "{} condition failed to apply : {}",
                        this,
                        ex.getMessage());
            }
            // An unreadable field counts as no match for both operators, so NOT_EQUALS is false
            // there too rather than true.
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the byte content, consistent with Arrays.equals below; the array
        // object itself would hash by identity.
        return
                Objects.hash(
                        this.getOperator(),
                        this.thePointer,
                        Arrays.hashCode(this.theUtf8Bytes));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringCondition)) {
            return false;
        }
        final StringCondition other = (StringCondition) obj;
        return this.getOperator() == other.getOperator() &&
                this.thePointer.equals(other.thePointer) &&
                Arrays.equals(this.theUtf8Bytes, other.theUtf8Bytes);
    }

    @Override
    public String toString() {
        return
                this.thePointer.toString() +
                " " +
                this.getOperator().getSymbol() +
                " '" +
                new String(this.theUtf8Bytes, StandardCharsets.UTF_8) +
                "'";
    }
}
