package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.algorithms.RoundRobin;

import java.util.List;

/**
 * A named group of {@link UnifiedSelector}s handed out in turn using a
 * {@link RoundRobin}.
 */
public class UnifiedSelectorPool {

    private final RoundRobin<UnifiedSelector> roundRobin;
    private final String name;
    private final List<UnifiedSelector> selectors;
    /**
     * @param selectors the selectors in the pool
     * @param name the name of the pool
     */
    public UnifiedSelectorPool(List<UnifiedSelector> selectors, String name) {
        this.selectors = selectors;
        // The fallback given to RoundRobin throws rather than returning a selector. Any failure to
        // take one reaches callers of next() as IllegalStateException.
        this.roundRobin = new RoundRobin<UnifiedSelector>(selectors,
        new Runnable() {
            @Override
            public void run() {
              throw new IllegalStateException(
                  "Unable to take an available selector." );
            }
        });
        this.name = name;
    }

    /**
     * Returns the next selector in the mapping
     * @return the next selector
     */
    public UnifiedSelector next() {
        return roundRobin.next();
    }

    public String getName() {
        return name;
    }

    /**
     * Shuts all the selectors down
     */
    public void shutdown() {
        // Stops every selector in the constructor's list, including any never handed out by
        // next().
        for (UnifiedSelector selector : selectors) {
            selector.stop(0L);
        }
    }

}
