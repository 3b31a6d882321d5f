package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A path mapping that expands a JSON value into one path for each of its members: the first
 * pointer selects the value to expand, the second, which may be null, the part of each member
 * used for the path.
 */
@Immutable
final class ExpandPathMapping extends PathMapping {
    private final JSONPointer theSourcePointer;
    private final JSONPointer thePathPointer;

    ExpandPathMapping(JSONPointer sourcePointer, JSONPointer pathPointer) {
        theSourcePointer = sourcePointer;
        thePathPointer = pathPointer;
    }

    @Override
    boolean needsIndependentValue() {
        return true;
    }

    @Override
    public boolean isValueDependent() {
        return true;
    }

    @Override
    public boolean requiresJSON() {
        return true;
    }

    JSONPointer getSourcePointer() {
        return theSourcePointer;
    }

    JSONPointer getPathPointer() {
        return thePathPointer;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSourcePointer, thePathPointer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExpandPathMapping)) {
            return false;
        }
        final ExpandPathMapping other = (ExpandPathMapping) obj;
        return theSourcePointer.equals(other.theSourcePointer)
            && Objects.equals(thePathPointer, other.thePathPointer);
    }
}
