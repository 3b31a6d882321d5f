package com.dortaria.diffusion.io.nio;

/**
 * An interface for load balancing algorithms.
 */
public interface LoadBalancerAlgorithm {

    /**
     * Returns the next LoadBalanceable instance to be used by the LoadBalancer.
     * 
     * @return A LoadBalanceable
     */
    LoadBalanceable getBalanceable();

    /**
     * Sets the LoadBalanceables to the given array
     * 
     * @param balanceables (an array of LoadBalanceable)
     */
    void setBalanceables(final LoadBalanceable[] balanceables);
}
