package com.dortaria.diffusion.multiplexer.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delivers events to resources in round robin fashion.
 */
final class RoundRobinAlgorithm<L> implements LoadBalancerAlgorithm<L> {
    /**
     * The array is used as given. An empty array makes next() throw ArithmeticException, from
     * floorMod by zero.
     */
    private final L[] resources;
    /**
     * The shared counter lets several threads call next() without locking. Each call takes a
     * distinct count.
     */
    private final AtomicInteger index = new AtomicInteger();

    RoundRobinAlgorithm(final L[] workers) {
        this.resources = workers;
    }

    @Override
    public L next() {
        // floorMod keeps the index non-negative once the counter overflows
        return this.resources[Math.floorMod(index.getAndIncrement(), this.resources.length)];
    }
}
