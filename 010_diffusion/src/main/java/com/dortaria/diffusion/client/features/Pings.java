package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

/**
 * Interface that manages pings to servers.
 *
 */
public interface Pings extends Feature {

    /**
     * Sends a ping to the server.
     *
     * @return a {@link CompletableFuture} that completes when the ping completes; note that a server ping can fail
     * if the session is paused or suspended - this future will fail in that case.
     */
    CompletableFuture<PingDetails> pingServer();

    /**
     * Details about the ping that can be used to estimate the round trip time between the client and a server.
     */
    interface PingDetails {

        /**
         * @return the time (in milliseconds since Jan 1, 1970, i.e. {@code System.currentTimeMillis}) that the server
         * sent its response to the client.
         */
        long getTimestamp();

        /**
         * @return the round trip time (in milliseconds) between the client and the server.
         */
        long getRoundTripTime();
    }
}
