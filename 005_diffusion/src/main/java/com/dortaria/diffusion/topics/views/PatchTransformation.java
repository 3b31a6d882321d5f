/*
 * Holds the JSON patch operations of a specification's patch transformation; PatchProcessor takes
 * its operations from here, and equality and hashing compare the operations element by element.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.json.patch.operations.PatchOperation;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Represents a patch operation transformation in a topic view specification.
 */
@Immutable
final class PatchTransformation extends Transformation {

    private final PatchOperation[] thePatchOperations;

    PatchTransformation(PatchOperation[] patchOperations) {
        thePatchOperations = patchOperations;
    }

    /**
     * Always true for a patch transformation, as is requiresJSON below.
     */
    @Override
    public boolean needsIndependentValue() {
        return true;
    }

    @Override
    public boolean requiresJSON() {
        return true;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    PatchOperation[] getPatchOperations() {
        return thePatchOperations;
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(thePatchOperations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PatchTransformation)) {
            return false;
        }
        final PatchTransformation other = (PatchTransformation) obj;
        return Arrays.equals(thePatchOperations, other.thePatchOperations);
    }

}
