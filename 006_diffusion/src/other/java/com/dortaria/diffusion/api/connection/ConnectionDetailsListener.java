package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.ServerConnection;

/**
 *
 * Provides a way to be notified of events that occur during obtaining the
 * connection.
 *
 */
public interface ConnectionDetailsListener {

    /**
     * Details about the server for this connection are now available.
     *
     * @param connection the connection
     * @param details the details
     */
    void connectionDetailsAcquired(ServerConnection connection, ServerDetails details);

    /**
     * The sequence of server details for this connection has been exhausted.
     *
     * @param connection the connection
     */
    void connectionSequenceExhausted(ServerConnection connection);
}
