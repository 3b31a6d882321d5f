/*
 * Chain used when nothing is to change. Process hands back the very cursor it was given, so no
 * patch is built and no new index is made.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;

/* package */ final class ContinueOperationChain implements OperationChain {

    /** Single instance of this type */
    /* package */ final static ContinueOperationChain INSTANCE = new ContinueOperationChain();

    private ContinueOperationChain() {
    }

    @Override
    public CborIndex.Cursor process(CborIndex.Cursor cursor) {
        return cursor;
    }

    @Override
    public String toString() {
        return "continue";
    }
}
