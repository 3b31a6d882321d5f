package com.dortaria.diffusion.utils.chain;

import net.jcip.annotations.Immutable;

/**
 * A base class for the generated chain links. Each link carries a reference
 * to its delegate and to the next link in the call chain.
 *
 */
@Immutable
public abstract class AbstractChain {

    /**
     * Delegate method.
     */
    protected abstract Object _delegate();

    /**
     * Next method.
     */
    protected abstract Object _next();

    /**
     * A whole chain prints as each delegate followed by the rest of the chain. The last link's
     * next prints as "null".
     */
    @Override
    public String toString() {
        // "\u21db" is a rightwards arrow - this indicates one object
        // calling the next one in the chain
        return String.format("%s\u21db%s", _delegate(), _next());
    }
}
