package com.dortaria.diffusion.io.selector;

import com.dortaria.diffusion.io.nio.UnifiedSelector;

/**
 * Creates {@link UnifiedSelector}s.
 */
public interface UnifiedSelectorFactory {

    /**
     * Create a selector. It is not started.
     *
     * @param name the name of the selector thread
     * @return the selector
     */
    UnifiedSelector createUnifiedSelector(String name);
}
