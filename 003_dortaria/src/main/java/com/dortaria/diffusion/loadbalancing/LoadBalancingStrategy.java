package com.dortaria.diffusion.loadbalancing;

import java.util.List;

/**
 * Interface representing a load balancing strategy, which is used to select among an collection of otherwise equivalent
 * end points, selecting one for client-server or peer-peer connection.
 *
 * @param <T> expected to be a lightweight end-point surrogate for address, configuration etc.
 * Typically an inner class referenced by server configuration.
 */
public interface LoadBalancingStrategy<T> {

    /**
     * Represents the current collection of end points, along with information about the most recent creation of an end
     * point.
     *
     * @param <T> expected to be a lightweight end-point surrogate for address, configuration etc.
     * Typically an inner class referenced by server configuration.
     */
    public interface EndPointBinding<T> {
        /**
         * Get the current live end points.
         */
        List<T> getAvailableEndPoints();

        /**
         * Is the specified end point available?
         */
        boolean isAvailable(T endPoint);

        /**
         * Get the time of the most recently added end point.
         */
        long lastAddedTime();
    }

    /**
     * Select an end-point from the available collection.
     *
     * @param endPoints collection of available end points, and the most recent creation time.
     *
     * @return the next element from the collection, according to the the load-balancing algorithm.
     * Returns null if endPoints is empty.
     */
    public T select(EndPointBinding<T> endPoints);
}
