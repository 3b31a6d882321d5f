package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

/**
 * Utilities relating to the {@code ClientControl.CloseReason}.
 *
 */
public final class CloseReasonUtils {

    /**
     * Static utility holder; the private constructor prevents instances.
     */
    private CloseReasonUtils() {
        super();
    }

    /**
     * Determines whether a client can attempt recover a session with the given
     * {@code ClientControl.CloseReason}.
     *
     * @param reason the close reason.
     *
     * @return {@code true} if the client (or fan-out) is recoverable,
     * {@code false} otherwise.
     */
    public static boolean isRecoverable(ClientControl.CloseReason reason) {
        // Only these three connection-level reasons allow recovery. Any other reason, including
        // null, gives false.
        return reason == ClientControl.CloseReason.CONNECTION_LOST ||
            reason == ClientControl.CloseReason.IO_EXCEPTION ||
            reason == ClientControl.CloseReason.CLIENT_UNRESPONSIVE;
    }

    /**
     * Determines whether a replica session can attempt recover a session with
     * the given {@code ClientControl.CloseReason}.
     *
     * @param reason the close reason.
     *
     * @return {@code true} if the client (or fan-out) is recoverable by the
     * replica,
     * {@code false} otherwise.
     */
    public static boolean isClusteringRecoverable(
        ClientControl.CloseReason reason) {
        // A replica can also recover a session closed by failover, which a single server cannot.
        return isRecoverable(reason) ||
            reason == ClientControl.CloseReason.FAILED_OVER;
    }

}
