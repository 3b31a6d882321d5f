package com.dortaria.diffusion.api.config;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Configuration of a connection validation policy e.g. whitelist
 *
 */
public interface ConnectionValidationPolicyConfig extends ValidationPolicyConfig {
     /**
      * Determine if a connection is valid.
      *
      * @param remoteAddress
      *            the remote address of the connection
      * @param locale
      *            the locale of the connection
      * @return true if connection is valid
      */
    boolean isConnectionValid(
        InetSocketAddress remoteAddress,
        Locale locale);

    /**
     * Determine if this remote address is permitted by the policy.
     *
     * @param host
     *            the host portion of the address to validate. Note this can contain an ip address or IPv6 literal
     * @return true or false if address is valid
     */
    boolean isRemoteAddressValid(String host);
}
