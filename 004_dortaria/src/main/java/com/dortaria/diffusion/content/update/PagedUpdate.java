package com.dortaria.diffusion.content.update;

import net.jcip.annotations.Immutable;

/**
 * An update of a paged topic: one operation on its lines.
 */
@Immutable
public final class PagedUpdate extends UpdateImpl {

    private final PagedUpdateOperation theOperation;

    /**
     * Constructor.
     *
     * @param updateRequestType the type of update request
     * @param operation the operation
     */
    public PagedUpdate(UpdateRequestType updateRequestType, PagedUpdateOperation operation) {
        super(updateRequestType);
        theOperation = operation;
    }

    /**
     * @return the operation
     */
    public PagedUpdateOperation getOperation() {
        return theOperation;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + theOperation.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && theOperation.equals(((PagedUpdate) obj).theOperation);
    }

    @Override
    public String toString() {
        return getUpdateRequestType() + " : " + theOperation;
    }
}
