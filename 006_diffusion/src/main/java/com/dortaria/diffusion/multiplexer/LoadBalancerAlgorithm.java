package com.dortaria.diffusion.multiplexer;

/**
 * Algorithm for load balancing.
 *
 * @param <L> The type of the resource being load balanced.
 */
interface LoadBalancerAlgorithm<L> {

    /**
     * The next resource to handle.
     *
     * @return The resource.
     */
    L next();
}
