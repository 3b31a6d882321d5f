package com.dortaria.diffusion.fanout;

/**
 * Manages the configuration of the fan out client processing.
 *
 */
public interface FanOutManager extends FanOutMissingTopicNotifiers {

    /**
     * Start all active client connections
     */
    void startClients();

}
