package com.dortaria.diffusion.api.config;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Connection validation policy configuration.
 *
 */
public interface ConnectionValidationPolicyConfig extends ValidationPolicyConfig
{
    /**
     * Get connector to which connection validation policy applies.
     *
     * @return connector to which connection validation policy applies
     */
    public ConnectorConfig getConnector();

    /**
     * Check if connection is valid.
     *
     * @param remoteSocketAddress remote socket address against which to check connection
     *
     * @param defaultLocale locate to be used for connection
     * @return true, if connection is valid according to this policy
     */
    public boolean isConnectionValid(InetSocketAddress remoteSocketAddress, Locale defaultLocale);

    /**
     * Check if remote address is valid.
     *
     * @param remoteSocketAddress the httpheader representation of the remote socket address
     * @return true, if connection is valid
     */
    public boolean isRemoteAddressValid(String remoteSocketAddress);

}
