package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.net.InetSocketAddress;

/**
 * Validation on login.
 */
public interface ConnectionValidator {

    /**
     * Check if connection is allowed.
     *
     * @param connectorConfig connector over which connection is being made
     * @param remoteAddress   remote address of connection
     *
     * @return true if connection is allowed
     */
    boolean isConnectionAllowed(
        ConnectorConfig connectorConfig,
        InetSocketAddress remoteAddress);

}
