package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * Defines the count of topics on a particular server.
 */
public interface ServerTopicCount {

    /**
     * Get the number of topics on the server.
     *
     * @return the topic count
     */
    long getTopicCount();
}
