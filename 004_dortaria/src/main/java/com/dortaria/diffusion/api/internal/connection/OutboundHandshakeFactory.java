package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.comms.connection.OutboundHandshake;

import java.util.concurrent.ScheduledExecutorService;

/**
 * This builds the handshake for an outbound connection from the details of the target server.
 */
public interface OutboundHandshakeFactory {
    /**
     * Creates the handshake.
     *
     * @param serverDetails the details of the remote server.
     * @param maximumMessageSize the maximum message size.
     * @param backgroundThreadPool the pool that schedules the handshake's read timeouts.
     * @return the handshake.
     */
    OutboundHandshake create(
        ServerDetails serverDetails,
        int maximumMessageSize,
        ScheduledExecutorService backgroundThreadPool);
}
