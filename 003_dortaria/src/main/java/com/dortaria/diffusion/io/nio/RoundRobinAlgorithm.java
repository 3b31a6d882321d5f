package com.dortaria.diffusion.io.nio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * Class representing the round robin load balancing algorithm.
 *
 *
 */
public final class RoundRobinAlgorithm implements LoadBalancerAlgorithm {

    // == Fields ===============================================================

    /** List of resources to balance. */
    private LoadBalanceable[] resources;

    /** Current index to use to get the next Resource. */
    private AtomicInteger index = new AtomicInteger();

    // == Construction =========================================================

    /** Create a new RoundRobinAlgorithm. */
    public RoundRobinAlgorithm() {
    }

    // == Public API ===========================================================

    /**
     * Return a new Balanceable.
     *
     * @return Balanceable to use.
     */
    @Override
    public LoadBalanceable getBalanceable() {
        //floorMod keeps the index valid once the counter wraps to negative values.
        return resources[Math.floorMod(index.incrementAndGet(), resources.length)];
    }

    /**
     * The array is kept as given, not copied. It must be set and non-empty before getBalanceable,
     * because floorMod by a zero length throws ArithmeticException. With 3 entries, the counter
     * values 1, 2, 3, 4 select indices 1, 2, 0, 1.
     */
    @Override
    public void setBalanceables(LoadBalanceable[] multiplexers) {
        resources = multiplexers;
    }
}
