package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * The result of applying a {@link SetToValueOperation} to an
 * {@code OperationChainBuilder} is that when an value is found at the property
 * of an object associated with a Topic, the value is set to a JSON value at
 * that property location.
 */
@Immutable
public final class SetToValueOperation implements StaticOperation {

    private final String thePatchOperation;
    private final String thePointerString;
    private final String theValueString;

    /**
     * Constructor.
     *
     * @param pointer
     *            {@link JSONPointer}
     * @param value
     *            {@link Value} assigned to a target field
     */
    public SetToValueOperation(JSONPointer pointer, Value value) {
        // The patch text is built once here and reused for every value.
        thePatchOperation = JSONPatchUtils.formatAddPatchOperation(pointer, value);
        thePointerString = pointer.toString();
        theValueString = value.toString();
    }

    @Override
    public String getPatchOperation() {
        return thePatchOperation;
    }

    @Override
    public int hashCode() {
        // Equality by patch text, which already encodes both the pointer and the value.
        return thePatchOperation.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetToValueOperation)) {
            return false;
        }
        SetToValueOperation other = (SetToValueOperation) obj;
        return thePatchOperation.equals(other.thePatchOperation);
    }

    @Override
    public String toString() {
        return "set(" + thePointerString + "," + theValueString + ")";
    }
}
