package com.dortaria.diffusion.topics.views.process.conditions;

import net.jcip.annotations.Immutable;

/**
 * Base class for Condition implementations
 *
 */
@Immutable
abstract class AbstractCondition implements Condition {
    /**
     * Set once at construction; every subclass here includes it in hashCode.
     */
    private final Operator theOperator;

    /**
     * Creates a basic condition
     * @param operator the operator
     */
    AbstractCondition(Operator operator) {
        theOperator = operator;
    }

    /**
     * @return the operator of this condition
     */
    final Operator getOperator() {
        return theOperator;
    }

}
