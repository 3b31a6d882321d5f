/*
 * Shared base for chains backed by an ordered operation array. Equality, hashing and the text form
 * all come from that array, so two chains of the same concrete class are equal when they hold
 * equal operations in the same order.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import java.util.Arrays;

/* package */ abstract class AbstractOperationChain implements OperationChain {

    private final Operation[] theOperations;

    AbstractOperationChain(Operation[] operations) {
        // The array is kept as passed, not copied, so callers must not change it afterwards.
        theOperations = operations;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(theOperations);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps a static chain and a dynamic chain with equal operations
        // from being equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractOperationChain other = (AbstractOperationChain) obj;
        return Arrays.equals(theOperations, other.theOperations);
    }

    @Override
    public final String toString() {
        String[] strings = new String[theOperations.length];
        for (int i = 0; i < theOperations.length; i++) {
            strings[i] = theOperations[i].toString();
        }
        // Operations whose strings are "x" and "y" give "x;y".
        return String.join(";", strings);
    }
}
