package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.process.operations.Formatter;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A calculation, evaluated from its tokens in the order {@link CalculationParser} gives them:
 * each operator applies to the two results before it.
 * <P>
 * Whole numbers are calculated as longs; a division or a decimal operand makes the result a
 * decimal, divided to the scale and rounding of the formatter.
 */
@Immutable
public final class CalculationImpl implements Calculation {

    private final RuntimeToken[] theTokens;

    /**
     * Null to format as the default formatter of the result's kind.
     */
    private final Formatter theFormatter;

    /**
     * Constructor.
     *
     * @param tokens the tokens of the calculation
     * @param formatter the formatter of the result; may be null
     */
    public CalculationImpl(RuntimeToken[] tokens, Formatter formatter) {
        theTokens = tokens;
        theFormatter = formatter;
    }

    @Override
    public String calculate(CborIndex.Cursor cursor) throws OperationException {
        final Formatter divisionFormatter =
            theFormatter == null ? Formatter.DEFAULT_DECIMAL_FORMATTER : theFormatter;
        final Deque<Object> stack = new ArrayDeque<>();
        for (RuntimeToken token : theTokens) {
            if (token instanceof Operator) {
                final Object op2 = stack.pop();
                final Object op1 = stack.pop();
                final Operator operator = (Operator) token;
                if (op1 instanceof Long && op2 instanceof Long && operator != Operator.DIVIDE) {
                    stack.push(operator.calculate((Long) op1, (Long) op2));
                }
                else {
                    stack.push(operator.calculate(
                        toDecimal(op1),
                        toDecimal(op2),
                        divisionFormatter.getScale(),
                        divisionFormatter.getRoundingMode()));
                }
            }
            else {
                stack.push(((Operand) token).value(cursor));
            }
        }
        final Object result = stack.pop();
        if (result instanceof Long) {
            return (theFormatter == null ? Formatter.DEFAULT_LONG_FORMATTER : theFormatter)
                .format((long) (Long) result);
        }
        return (theFormatter == null ? Formatter.DEFAULT_DECIMAL_FORMATTER : theFormatter)
            .format((BigDecimal) result);
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof Long ? BigDecimal.valueOf((Long) value) : (BigDecimal) value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(theTokens), theFormatter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalculationImpl)) {
            return false;
        }
        final CalculationImpl other = (CalculationImpl) obj;
        return Arrays.equals(theTokens, other.theTokens)
            && Objects.equals(theFormatter, other.theFormatter);
    }

    @Override
    public String toString() {
        return Arrays.toString(theTokens);
    }

    /**
     * An operand: a pointer into the value or a number.
     */
    @Immutable
    static final class Operand implements RuntimeToken {

        /**
         * Null for a number.
         */
        private final JSONPointer thePointer;

        /**
         * A {@link Long} or a {@link BigDecimal}; null for a pointer.
         */
        private final Object theNumber;

        Operand(JSONPointer pointer) {
            thePointer = pointer;
            theNumber = null;
        }

        Operand(Object number) {
            thePointer = null;
            theNumber = number;
        }

        /**
         * @return a {@link Long} or a {@link BigDecimal}
         */
        private Object value(CborIndex.Cursor cursor) throws OperationException {
            if (thePointer == null) {
                return theNumber;
            }
            final CborScalar scalar;
            try {
                scalar = cursor.readScalar(thePointer);
            }
            catch (InvalidCborException ex) {
                throw new OperationException("No number at " + thePointer);
            }
            try {
                switch (scalar.type()) {
                case LONG:
                    return scalar.asLong();
                case DOUBLE:
                case STRING:
                    return scalar.asDecimal();
                default:
                    throw new OperationException("No number at " + thePointer);
                }
            }
            catch (NumberFormatException ex) {
                throw new OperationException("No number at " + thePointer);
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(thePointer, theNumber);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Operand)) {
                return false;
            }
            final Operand other = (Operand) obj;
            return Objects.equals(thePointer, other.thePointer)
                && Objects.equals(theNumber, other.theNumber);
        }

        @Override
        public String toString() {
            return thePointer == null ? theNumber.toString() : thePointer.toString();
        }
    }
}
