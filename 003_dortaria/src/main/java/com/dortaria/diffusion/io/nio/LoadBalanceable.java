package com.dortaria.diffusion.io.nio;

/**
 * Represents a resource that can be load balanced by {@link LoadBalancer}.
 */
public interface LoadBalanceable {

    /**
     * @return The current load of this load balanceable resource.
     */
    int getLoad();
}
