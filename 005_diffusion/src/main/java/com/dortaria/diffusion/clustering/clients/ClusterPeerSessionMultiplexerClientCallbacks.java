/*
 * Supplies multiplexer client callbacks with a fixed zero reconnect period, and uses the
 * description given at construction as its string form.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;

final class ClusterPeerSessionMultiplexerClientCallbacks implements MessageQueueMultiplexerClientCallbacks {
    private final String description;

    ClusterPeerSessionMultiplexerClientCallbacks(String description) {
        this.description = description;
    }

    @Override
    public long getReconnectPeriod() {
        // Constant for every instance, not configurable.
        return 0;
    }

    @Override
    public String toString() {
        return description;
    }
}
