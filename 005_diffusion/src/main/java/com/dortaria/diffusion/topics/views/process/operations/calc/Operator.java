/*
 * Defines the four arithmetic operators of a calculation expression as shared constants, each able
 * to compute on long or on BigDecimal operands. Add, subtract and multiply use exact long
 * arithmetic and turn overflow into OperationException. Division is supported only on BigDecimal,
 * where the caller chooses scale and rounding mode. Every operator gets its equality, hash and
 * printed form from its symbol through the common abstract base.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.topics.views.process.operations.OperationException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.jcip.annotations.Immutable;

/**
 * Operators in a calculation expression
 */
public interface Operator extends RuntimeToken {
    /**
     * Shared instances; because equality is by symbol, a newly built Add would still equal ADD.
     */
    Operator
        ADD = new Add(),
        SUBTRACT = new Subtract(),
        MULTIPLY = new Multiply(),
        DIVIDE = new Divide();

    long calculate(long op1, long op2) throws OperationException;
    /**
     * Only Divide uses scale and roundingMode; the other three return the exact BigDecimal result
     * and ignore both.
     */
    BigDecimal calculate(BigDecimal op1, BigDecimal op2, int scale, RoundingMode roundingMode) throws OperationException;


    /**
     * Gives every operator an identity based on its symbol; hashCode, equals and toString are
     * final, so subclasses cannot depart from it.
     */
    abstract class AbstractOperator implements Operator {

        private final String theSymbol;

        AbstractOperator(String symbol) {
            theSymbol = symbol;
        }

        @Override
        public final int hashCode() {
            return theSymbol.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            else if (!(obj instanceof AbstractOperator)) {
                return false;
            }
            AbstractOperator other = (AbstractOperator) obj;
            // Two operators with the same symbol are equal whatever their concrete class.
            return theSymbol.equals(other.theSymbol);
        }

        @Override
        public final String toString() {
            return theSymbol;
        }
    }

    @Immutable
    class Add extends AbstractOperator {

        Add() {
            super("+");
        }

        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                // For example addExact(Long.MAX_VALUE, 1) throws ArithmeticException, which is
                // reported below with both operands.
                return Math.addExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                throw new OperationException("Arithmetic overflow adding " + op1 + " to " + op2);
            }
        }

        @Override
        public BigDecimal calculate(BigDecimal op1, BigDecimal op2, int scale, RoundingMode roundingMode) {
            return op1.add(op2);
        }
    }

    
    @Immutable
    class Subtract extends AbstractOperator {

        Subtract() {
            super("-");
        }

        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                return Math.subtractExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                // The message names op2 first to match op1 - op2: calculate(10, 3) reads as
                // subtracting 3 from 10.
                throw new OperationException("Arithmetic overflow subtracting " + op2 + " from " + op1);
            }
        }

        @Override
        public BigDecimal calculate(BigDecimal op1, BigDecimal op2, int scale, RoundingMode roundingMode) {
            return op1.subtract(op2);
        }
    }
    
    @Immutable
    class Multiply extends AbstractOperator {

        Multiply() {
            super("*");
        }

        @Override
        public long calculate(long op1, long op2) throws OperationException {
            try {
                return Math.multiplyExact(op1, op2);
            }
            catch (ArithmeticException ex) {
                throw new OperationException("Arithmetic overflow multiplying " + op1 + " by " + op2);
            }
        }

        @Override
        public BigDecimal calculate(BigDecimal op1, BigDecimal op2, int scale, RoundingMode roundingMode) {
            return op1.multiply(op2);
        }
    }
    
    @Immutable
    class Divide extends AbstractOperator {

        Divide() {
            super("/");
        }

        @Override
        public long calculate(long op1, long op2) {
            // Division has no long path, so reaching this throws AssertionError; division must go
            // through the BigDecimal overload.
            throw new AssertionError("Long division");
        }

        @Override
        public BigDecimal calculate(BigDecimal op1, BigDecimal op2, int scale, RoundingMode roundingMode) throws OperationException {
            try {
                // The result has exactly the requested scale; for example 1 / 3 with scale 2 and
                // HALF_UP gives 0.33.
                return op1.divide(op2, scale, roundingMode);
            }
            catch (ArithmeticException ex) {
                // Every ArithmeticException from the division, including a zero divisor, becomes
                // an OperationException with this fixed message.
                throw new OperationException("Zero divide.");
            }
        }
    }
}
