package com.dortaria.diffusion.content.update;

import net.jcip.annotations.Immutable;

/**
 * An operation on the lines of a paged topic.
 */
@Immutable
public abstract class PagedUpdateOperation {

    /**
     * The types of operation.
     */
    public enum OperationType {
        /** Add lines. */
        ADD,
        /** Replace lines. */
        UPDATE,
        /** Remove lines. */
        REMOVE
    }

    private final OperationType theType;

    /**
     * Constructor.
     *
     * @param type the type of operation
     */
    protected PagedUpdateOperation(OperationType type) {
        theType = type;
    }

    /**
     * @return the type of operation
     */
    public final OperationType getType() {
        return theType;
    }

    @Override
    public int hashCode() {
        return theType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return theType == ((PagedUpdateOperation) obj).theType;
    }
}
