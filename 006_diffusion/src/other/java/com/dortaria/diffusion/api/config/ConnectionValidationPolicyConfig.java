package com.dortaria.diffusion.api.config;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Interface through which the ConnectionValidationPolicy configuration may be modified.
 */
public interface ConnectionValidationPolicyConfig extends ValidationPolicyConfig {

    /**
     * Get the connector that this ConnectionValidationPolicy refers to.
     */
    @Deprecated
    ConnectorConfig getConnector();

    /**
     * Reports whether connection is accepted from the specified {@code InetSocketAddress}.
     *
     * @param address The address that wishes to connect to the server;
     * @param locale The locale of the connecting client.
     * @return {@code true} Provided connections from the address should be permitted;
     *         {@code false} otherwise.
     */
    boolean isConnectionValid(InetSocketAddress address, Locale locale);

    /**
     * Reports whether connection is accepted from a {@code String} representation of the address.
     * @param address A string representation of the address that wishes to connect to the server.
     * @return {@code true} Provided connections from the address should be permitted;
     *         {@code false} otherwise.
     */
    boolean isRemoteAddressValid(String address);
}
