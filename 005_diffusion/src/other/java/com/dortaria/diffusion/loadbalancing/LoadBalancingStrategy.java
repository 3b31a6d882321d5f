package com.dortaria.diffusion.loadbalancing;

import java.util.List;

/**
 * Strategy for selecting an end point from an {@link EndPointBinding}.
 * @param <T> for global balancing.
 */
public interface LoadBalancingStrategy<T> {

    /**
     * Perform load balancing selection.
     * @param endPoints data
     * @return value of the server to use.
     */
    T select(final EndPointBinding<T> endPoints);

    /**
     * Information specific to load balancing.
     * @param <T> health check binding.
     */
    interface EndPointBinding<T> {

        /**
         * @return list of available server
         */
        List<T> getAvailableEndPoints();

        /**
         * @param endPoint to check
         * @return {@code true} if available
         */
        boolean isAvailable(T endPoint);

        /**
         * @return last added time.
         */
        long lastAddedTime();
    }

}
