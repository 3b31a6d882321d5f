package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.cbor.index.CborIndex;

/**
 * An interface to implement to create a selection criteria against content
 * of a specific topic
 */
public interface Condition {

    /**
     * Apply the condition using the provided cursor to query the
     * value of the selection criteria
     * @param cursor the cursor at the current topic value
     * @return return true if the condition matches
     */
    boolean isTrue(CborIndex.Cursor cursor);

    /**
     * The condition operator
     *
     */
    enum Operator {
        /**
         * Symbols are used in toString and in the exception messages for unsupported operators;
         * NotCondition writes its own "not(" text instead of this one.
         */
        AND("&"),
        OR("|"),
        NOT("not"),
        EQUALS("="),
        GREATER_THAN(">"),
        LESS_THAN("<"),
        NOT_EQUALS("!="),
        LESS_THAN_OR_EQUALS("<="),
        GREATER_THAN_OR_EQUALS(">="),
        MATCHES("=~");

        private final String theSymbol;

        Operator(String symbol) {
            theSymbol = symbol;
        }

        /**
         * @return the serialised form of the operator
         */
        String getSymbol() {
            return theSymbol;
        }
    }
}
