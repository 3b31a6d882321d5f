package com.dortaria.diffusion.statistics;

/**
 * Interface to collect metrics for a Remote Server.
 *
 */
public interface RemoteServerMetrics {

    /**
     * Add the size of an incoming message to the metrics.
     *
     * @param messageSize size of message.
     */
    public void addBytes(long messageSize);
}
