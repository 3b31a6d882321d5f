package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;

/**
 * Support for creating constraints.
 */
public final class ConstraintFactory {

    private ConstraintFactory() {
    }

    /**
     * @param operator an operator
     * @return true if the operator tests equality or inequality; IS tests
     *         the equality of the encoded values
     */
    public static boolean isEqualityOperator(Operator operator) {
        return operator == Operator.IS || operator == Operator.EQ || operator == Operator.NE;
    }
}
