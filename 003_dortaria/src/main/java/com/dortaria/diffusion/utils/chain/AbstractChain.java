package com.dortaria.diffusion.utils.chain;

import net.jcip.annotations.Immutable;

/**
 * Common implementation details for a proxy instance.
 */
@Immutable
public abstract class AbstractChain {
    /**
     * Obtain delegate, which is set by injection.
     *
     * @return the delegate.
     */
    protected abstract Object _delegate();

    /**
     * Obtain next pipeline component, which is set by injection.
     *
     * @return the next pipeline component, maybe {@code null}.
     */
    protected abstract Object _next();

    /**
     * Produces "delegate⇛next". The last link in a chain shows its next as "null".
     */
    @Override
    public String toString() {
        return String.format("%s\u21db%s", _delegate(), _next());
    }
}
