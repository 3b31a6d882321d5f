package com.dortaria.diffusion.multiplexer;

import java.util.Comparator;

/**
 * A least load algorithm.
 *
 * @param <L> The type of the resource being load balanced.
 */
final class LeastLoadAlgorithm<L> implements LoadBalancerAlgorithm<L> {

    /** The resources. */
    private final L[] resources;
    /** The comparator for load comparison. */
    private final Comparator<L> comparator;

    /**
     * The constructor.
     *
     * @param resources The resources to load balance.
     * @param comparator A {@link java.util.Comparator} that can compare two resources to enable this class to find the least loaded one.
     */
    public LeastLoadAlgorithm(L[] resources, Comparator<L> comparator) {
        this.resources = resources;
        this.comparator = comparator;
    }

    @Override
    public L next() {
        // Scans the caller's array without changing its order and returns the first
        // lowest-load resource. An empty array throws.
        L least = resources[0];
        for (L resource : resources) {
            if (comparator.compare(resource, least) < 0) {
                least = resource;
            }
        }
        return least;
    }
}
