package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MGroup;
import com.dortaria.diffusion.client.content.metadata.MNode;

/**
 * Abstract metadata node.
 */
abstract class AbstractNodeMetadata implements MNode {
    /**
     * Null for a root node. getFullName then returns the bare name, and toString omits the
     * repetition suffix.
     */
    private final MGroup theParent;

    /**
     * Constructor. Assigns the parent group.
     *
     * @param parent The parent
     */
    AbstractNodeMetadata(MGroup parent) {
        theParent = parent;
    }

    /**
     * Final, so every default node reports RECORD as its data type, whatever its node type.
     */
    @Override
    public final MNode.DataType getDataType() {
        return MNode.DataType.RECORD;
    }

    @Override
    public final String getFullName() {
        // Uses the parent's full name: a field under a record under content gives
        // "Content.Record.Field".
        return theParent != null ? new StringBuilder(theParent.getFullName()).append(".").append(getName()).toString() : getName();
    }

    @Override
    public abstract Multiplicity getMultiplicity();

    @Override
    public final MGroup getParent() {
        return theParent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getDisplayType());
        sb.append(" '").append(getName()).append("'");
        if (theParent != null) {
            sb.append("(0..n)");
        }
        return sb.toString();
    }

    /**
     * @return A display friendly type name for the metadata class.
     */
    abstract String getDisplayType();
}
