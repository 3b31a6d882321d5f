package com.dortaria.diffusion.api;

/**
 * This interface represents an incoming client connection to the Diffusion server. Each incoming connection, once
 * established, can be referenced using a <code>ClientConnection</code> object.
 *
 */
public interface ClientConnection {

    /**
     * Retrieve the unique ID for this client connection.
     *
     * @return The client's unique ID.
     */
    String getClientID();

    /**
     * Retrieve the connection type of the client.
     *
     * @return The connection type.
     */
    ConnectionType getConnectionType();

    /**
     * Check if the client connection is still connected to the server.
     *
     * @return <code>true</code> if the client is connected to the server, else <code>false</code> if not.
     */
    boolean isConnected();

    /**
     * Check if the client connection is secure.
     *
     * @return <code>true</code> if the connection is secure, else <code>false</code> if not.
     */
    boolean isSecure();

    /**
     * Retrieve the protocol version of the client.
     *
     * @return The client protocol version.
     */
    int getProtocolVersion();

    /**
     * Ping the client.
     *
     * @return <code>true</code> if the ping succeeded, else <code>false</code> if not.
     */
    boolean ping();

    /**
     * Retrieve the time of the last interaction with the client.
     *
     * @return The time of the last interaction.
     */
    long getLastInteraction();

    /**
     * Close this client connection.
     *
     * @return <code>true</code> if closing was successful.
     */
    boolean close();

} // ClientConnection
