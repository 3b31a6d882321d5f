/*
 * Holds the settings for an insert step: the path mappings that name the topic to read from, the
 * pointer into that topic's value, the pointer where the value is placed, and an optional default.
 * InsertProcessor copies these through the getters. The step always reports that it needs an
 * independent value and JSON input. Equality and hash cover all four fields.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;
import java.util.Objects;

final class InsertTransformation extends Transformation {
    private final List<PathMapping> thePathMappings;
    private final JSONPointer theSourceKey;
    private final JSONPointer theInsertionKey;
    private final IBytes theDefault;

    /**
     * Stores the arguments as given without copying. Path mappings, source key and insertion key
     * must be non-null for equals to work, while defaultValue may be null because it is compared
     * with Objects.equals.
     */
    InsertTransformation(
        List<PathMapping> pathMappings,
        JSONPointer sourceKey,
        JSONPointer insertionKey,
        IBytes defaultValue) {

        thePathMappings = pathMappings;
        theSourceKey = sourceKey;
        theInsertionKey = insertionKey;
        theDefault = defaultValue;
    }

    @Override
    public boolean needsIndependentValue() {
        // Returns true whatever the configuration.
        return true;
    }

    @Override
    public boolean requiresJSON() {
        // Returns true whatever the configuration, so this step only accepts JSON values.
        return true;
    }

    public List<PathMapping> getPathSpecification() {
        return thePathMappings;
    }

    public JSONPointer getSourceKey() {
        return theSourceKey;
    }

    public JSONPointer getInsertionKey() {
        return theInsertionKey;
    }

    public IBytes getDefault() {
        return theDefault;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal transformations share a hash.
        return Objects.hash(thePathMappings, theSourceKey, theInsertionKey, theDefault);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsertTransformation)) {
            return false;
        }
        final InsertTransformation other = (InsertTransformation) obj;
        return thePathMappings.equals(other.thePathMappings)
            && theSourceKey.equals(other.theSourceKey)
            && theInsertionKey.equals(other.theInsertionKey)
            && Objects.equals(theDefault, other.theDefault);
    }
}
