package com.dortaria.diffusion.client.session.reconnect;

/**
 * Instances of this callback interface are invoked when the client has lost
 * connection with the Diffusion server.
 * <p>
 * Implementations of this interface should attempt to reconnect in a background
 * thread, notifying the specified ReconnectionAttempt callback instance
 * when the reconnection attempt is successful, or if the client should give
 * up trying to reconnect.
 */
public interface ReconnectionStrategy {

    /**
     * Perform a reconnection.
     * @param attempt the callback to be notified upon reconnection success or
     *        failure.
     */
    void performReconnection(ReconnectionAttempt attempt);

    /**
     * The callback is invoked at various times during a reconnection attempt.
     * The task of the callback is to record the progress of the reconnection
     * attempt and to control the duration of the reconnection attempt.
     */
    interface ReconnectionAttempt {
        /**
         * Retrieves how many reconnection attempts have been made,
         * including the current attempt.
         * @return the number of attempts
         */
        int getAttempt();

        /**
         * Indicates that a reconnection attempt has started.
         */
        void start();

        /**
         * Indicate that the reconnection attempt has been aborted.
         */
        void abort();
    }
}
