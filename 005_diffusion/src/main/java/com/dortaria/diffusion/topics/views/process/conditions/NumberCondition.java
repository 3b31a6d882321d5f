/*
 * Decides whether a number in a CBOR document, at the place a JSON pointer names, compares with a
 * fixed decimal as an operator requires. The constructor maps the operator to one of six shared
 * comparison functions, so each isTrue call only reads the scalar through the cursor and applies
 * that function. A read or number-format failure makes the condition false instead of throwing.
 * Equality, hashing and the text form use the operator, pointer and value.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link Condition} that evaluates whether a numeric value matches a provided
 * value.
 */
@Immutable
final class NumberCondition extends AbstractCondition {

    private static final Logger LOG = I18nLogger.getLogger(NumberCondition.class);
    /**
     * Each function compares the field as a BigDecimal with compareTo, which ignores scale, so a
     * field of 2.50 equals a value of 2.5.
     */
    static final BiFunction<CborScalar, BigDecimal, Boolean> EQUALS_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) == 0;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
            NOT_EQUALS_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) != 0;
    /**
     * BigDecimal.compareTo returns only -1, 0 or 1, so testing for exactly 1 or -1 is a strict
     * comparison; with field 5 and value 3 it returns 1 and this is true.
     */
    static final BiFunction<CborScalar, BigDecimal, Boolean>
            GREATER_THAN_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) == 1;
    static final BiFunction<CborScalar, BigDecimal, Boolean> LESS_THAN_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) == -1;
    /**
     * The inclusive forms accept two of the three results: above -1 means 0 or 1, below 1 means -1
     * or 0.
     */
    static final BiFunction<CborScalar, BigDecimal, Boolean>
            GREATER_THAN_OR_EQUALS_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) > -1;
    static final BiFunction<CborScalar, BigDecimal, Boolean>
            LESS_THAN_OR_EQUALS_FUNCTION =
            (field, number) -> field.asDecimal().compareTo(number) < 1;
    private final JSONPointer thePointer;
    private final BigDecimal theValue;
    private final BiFunction<CborScalar, BigDecimal, Boolean> theFunction;

    NumberCondition(JSONPointer pointer, Operator operator, BigDecimal value)
            throws InvalidProcessException {
        super(operator);
        thePointer = pointer;
        theValue = value;
        switch (operator) {
            case EQUALS:
                theFunction = EQUALS_FUNCTION;
                break;
            case NOT_EQUALS:
                theFunction = NOT_EQUALS_FUNCTION;
                break;
            case GREATER_THAN:
                theFunction = GREATER_THAN_FUNCTION;
                break;
            case LESS_THAN:
                theFunction = LESS_THAN_FUNCTION;
                break;
            case GREATER_THAN_OR_EQUALS:
                theFunction = GREATER_THAN_OR_EQUALS_FUNCTION;
                break;
            case LESS_THAN_OR_EQUALS:
                theFunction = LESS_THAN_OR_EQUALS_FUNCTION;
                break;
            // Any other operator, such as MATCHES or a logical one, is rejected, so every
            // constructed condition has a comparison function.
            default:
                throw new InvalidProcessException(
                        "Unsupported number operator " + operator.getSymbol());
        }
    }

    @Override
    public boolean isTrue(CborIndex.Cursor cursor) {
        try {
            // A missing, non-numeric or malformed field raises one of the caught exceptions and
            // counts as no match.
            return theFunction.apply(cursor.readScalar(thePointer), theValue);
        }
        catch (NumberFormatException | InvalidCborException ex) {
            // The guard skips building the debug message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "{} condition failed to apply : {}",
                        this,
                        ex.getMessage());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getOperator(), this.thePointer, this.theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NumberCondition)) {
            return false;
        }
        final NumberCondition other = (NumberCondition) obj;
        // Unlike compareTo, BigDecimal.equals also compares scale, so conditions on 1.0 and 1.00
        // are unequal though they match the same fields.
        return this.getOperator() == other.getOperator() &&
                this.thePointer.equals(other.thePointer) &&
                this.theValue.equals(other.theValue);
    }

    @Override
    public String toString() {
        return
                this.thePointer.toString() +
                " " +
                this.getOperator().getSymbol() +
                " " +
                this.theValue;
    }
}
