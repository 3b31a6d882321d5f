package com.dortaria.diffusion.multiplexer.server;

/**
 * A load-balancer algorithm selects the next load.
 *
 * @param <L> the type of load
 */
interface LoadBalancerAlgorithm<L> {
    /**
     * Gets the next load.
     *
     * @return next load
     */
    L next();
}
