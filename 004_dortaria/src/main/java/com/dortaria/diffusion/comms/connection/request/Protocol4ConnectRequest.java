package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;

/**
 * Extends {@link ConnectRequest} with protocol version 4
 * specific connection properties.
 *
 */
public interface Protocol4ConnectRequest extends ConnectRequest {

    /**
     * Returns the client's desired principal.
     *
     * @return principal
     */
    String getPrincipal();

    /**
     * Returns the client's desired credentials.
     *
     * @return {@link Credentials}
     */
    Credentials getCredentials();

    /**
     * Returns the client's desired initial subscriptions.
     *
     * @return initial subscriptions
     */
    String getInitialSubscriptions();
}
