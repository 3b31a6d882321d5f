package com.dortaria.diffusion.multiplexer;

import java.util.Arrays;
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
     * @param comparator A {@link java.util.Comparator} that can compare two resources to enable this class to sort them.
     */
    public LeastLoadAlgorithm(L[] resources, Comparator<L> comparator) {
        this.resources = resources;
        this.comparator = comparator;
    }

    @Override
    public L next() {
        // Sorts the caller's array in place on every call, so its order changes. Index 0 then
        // holds a lowest-load resource. An empty array throws.
        Arrays.sort(resources, comparator);
        return resources[0];
    }
}
