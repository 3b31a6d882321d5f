package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.process.operations.calc.Calculation;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link SetToCalcOperation} defines a process that sets the value at the property location of another object to
 * the result of a calculation.
 */
@Immutable
public final class SetToCalcOperation implements DynamicOperation {

    private final JSONPointer thePointer;
    private final Calculation theCalculation;

    /**
     * Constructor.
     *
     * @param pointer {@link JSONPointer}
     * @param calculation {@link Calculation}
     */
    public SetToCalcOperation(JSONPointer pointer, Calculation calculation) {
        thePointer = pointer;
        theCalculation = calculation;
    }

    @Override
    public String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException {
        // The calculation runs against each value. Its OperationException propagates and makes the
        // whole dynamic chain return null.
        return JSONPatchUtils.formatAddPatchOperation(thePointer, theCalculation.calculate(cursor));
    }

    @Override
    public int hashCode() {
        // Equality relies on Calculation implementing equals and hashCode consistently.
        return Objects.hash(thePointer, theCalculation);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetToCalcOperation)) {
            return false;
        }
        SetToCalcOperation other = (SetToCalcOperation) obj;
        return thePointer.equals(other.thePointer)
            && theCalculation.equals(other.theCalculation);
    }

    @Override
    public String toString() {
        return "set(" + thePointer + "," + theCalculation + ")";
    }
}
