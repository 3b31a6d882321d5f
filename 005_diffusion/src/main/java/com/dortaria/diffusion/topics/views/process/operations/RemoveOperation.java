package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * The result of making a {@link RemoveOperation} to an {@code OperationChainBuilder} is that when an value is found
 * at the property  of an object associated with a Topic, the value is to be removed
 */
@Immutable
public final class RemoveOperation implements StaticOperation {

    private final String thePatchOperation;
    private final String thePointerString;

    public RemoveOperation(JSONPointer pointer) {
        // Built once here, because the patch depends only on the pointer.
        thePatchOperation = JSONPatchUtils.formatRemovePatchOperation(pointer);
        thePointerString = pointer.toString();
    }

    @Override
    public String getPatchOperation() {
        return thePatchOperation;
    }

    @Override
    public int hashCode() {
        // Hash and equality use the pointer text, which alone determines the patch text.
        return thePointerString.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoveOperation)) {
            return false;
        }
        RemoveOperation other = (RemoveOperation) obj;
        return thePointerString.equals(other.thePointerString);
    }

    @Override
    public String toString() {
        return "remove(" + thePointerString + ")";
    }
}
