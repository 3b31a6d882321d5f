package com.dortaria.diffusion.api;

/**
 * Interface detailing 'connected client' metadata.
 */
public interface ClientDetails {
    /**
     * Return the ID for the client connection.
     *
     * @return Client ID
     */
    String getClientID();

    /**
     * Return a descriptive string of the client's address.
     *
     * @return Remote address (a human-readable string)
     */
    String getRemoteAddress();

    /**
     * Return the current credentials for the client connection.
     *
     * @return Credentials
     */
    Credentials getCredentials();
}
