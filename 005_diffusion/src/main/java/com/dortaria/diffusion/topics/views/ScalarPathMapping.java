/*
 * Holds the JSON pointer and path index of a scalar path mapping; ScalarProcessor reads the
 * pointer to take a path segment from each value.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a scalar path mapping in a topic view specification.
 */
@Immutable
final class ScalarPathMapping extends PathMapping {

    private final JSONPointer thePointer;
    private final int thePathIndex;

    ScalarPathMapping(JSONPointer pointer, int pathIndex) {
        thePointer = pointer;
        thePathIndex = pathIndex;
    }

    @Override
    boolean needsIndependentValue() {
        return true;
    }

    /**
     * Overrides PathMapping's default of false, since the path segment is read from the value
     * itself.
     */
    @Override
    public boolean isValueDependent() {
        return true;
    }

    @Override
    public boolean requiresJSONOrTimeSeriesJSON() {
        return true;
    }

    JSONPointer getPointer() {
        return thePointer;
    }

    int getPathIndex() {
        return thePathIndex;
    }

    @Override
    public int hashCode() {
        // Both fields take part, so mappings with the same pointer at different path indexes are
        // unequal.
        return Objects.hash(thePointer, thePathIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScalarPathMapping)) {
            return false;
        }
        final ScalarPathMapping other = (ScalarPathMapping) obj;
        return thePointer.equals(other.thePointer)
            && thePathIndex == other.thePathIndex;
    }

}
