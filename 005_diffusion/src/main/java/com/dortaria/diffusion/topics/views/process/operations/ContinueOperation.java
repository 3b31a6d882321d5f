/*
 * Singleton marker operation meaning the document is left unchanged; the builder turns it into the
 * shared continue chain.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import net.jcip.annotations.Immutable;

@Immutable
public final class ContinueOperation implements Operation {

    public static final Operation INSTANCE = new ContinueOperation();

    private ContinueOperation() {
    }

    @Override
    public String toString() {
        return "continue";
    }
}
