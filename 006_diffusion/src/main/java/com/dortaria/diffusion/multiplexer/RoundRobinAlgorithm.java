package com.dortaria.diffusion.multiplexer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A round robin algorithm.
 *
 * @param <L>
 *            The type of the resource being load balanced.
 */
final class RoundRobinAlgorithm<L> implements LoadBalancerAlgorithm<L> {

    /** The resources. */
    private final L[] resources;
    /** The counter. */
    private final AtomicInteger index = new AtomicInteger();

    /**
     * The constructor.
     *
     * @param resources
     *            The resources to load balance.
     */
    public RoundRobinAlgorithm(final L[] resources) {
        this.resources = resources;
    }

    /**
     * With 3 resources, index 2147483647 picks slot 1. The next value wraps to MIN_VALUE, which
     * masks to 0 and picks slot 0. An empty array throws ArithmeticException.
     */
    @Override
    public L next() {
        // mask the sign bit so the index stays valid after the counter overflows
        return resources[(index.getAndIncrement() & Integer.MAX_VALUE) % resources.length];
    }

}
