package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.topics.views.process.operations.OperationException;

/**
 * A calculation of a topic view process 'set' operation.
 */
public interface Calculation {

    /**
     * Calculates the result for a value.
     *
     * @param cursor a cursor over the value, whose pointers the operands name
     * @return the result, formatted as JSON
     * @throws OperationException if the calculation cannot be done for the value
     */
    String calculate(CborIndex.Cursor cursor) throws OperationException;
}
