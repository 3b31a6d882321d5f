package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * The result of making a {@link SetToEmptyObjectOperation} is that when an object is found at the start of the path
 * expression, an object is added to the object at its property location as defined by the last part of the path
 * expression.
 */
@Immutable
public final class SetToEmptyObjectOperation implements StaticOperation {

    private final String thePatchOperation;
    private final String thePointerString;

    /**
     * Constructor.
     *
     * @param pointer Pointer to the property to be assigned the empty object.
     */
    public SetToEmptyObjectOperation(JSONPointer pointer) {
        // The patch text is fixed at construction; only the pointer varies between instances.
        thePatchOperation = JSONPatchUtils.formatAddPatchOperation(pointer, "{}");
        thePointerString = pointer.toString();
    }

    @Override
    public String getPatchOperation() {
        return thePatchOperation;
    }

    @Override
    public int hashCode() {
        // Equality by patch text amounts to equality by pointer, since the value is always an
        // empty object.
        return thePatchOperation.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetToEmptyObjectOperation)) {
            return false;
        }
        SetToEmptyObjectOperation other = (SetToEmptyObjectOperation) obj;
        return thePatchOperation.equals(other.thePatchOperation);
    }

    @Override
    public String toString() {
        return "set(" + thePointerString + ",$O)";
    }
}
