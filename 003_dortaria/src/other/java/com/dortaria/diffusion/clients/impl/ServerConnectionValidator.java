/*
 * Decides whether a remote address may connect through a named connector by applying the
 * connector's automatic validation policies to the address and its geo-IP locale. Every
 * non-whitelist policy must pass. If there are any whitelist policies, at least one of them must
 * pass.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.net.InetSocketAddress;
import java.util.Locale;

public class ServerConnectionValidator implements ConnectionValidator {

    private final GeoIPManager geoIPManager;
    private final ServerConfig configuration;

    public ServerConnectionValidator(GeoIPManager geoIPManager, ServerConfig serverConfig) {
        this.geoIPManager = geoIPManager;
        this.configuration = serverConfig;
    }

    @Override
    public boolean isConnectionAllowed(String connectorName, InetSocketAddress remoteAddress) {
        final ConnectorConfig connector = configuration.getConnector(connectorName);
        boolean hasWhitelist = false;
        boolean whiteListValid = false;

        // An unknown connector name rejects the connection before the locale lookup.
        if (connector == null) {
            return false;
        }

        final Locale remoteLocale = geoIPManager.getLocale(remoteAddress.getAddress());

        for (ConnectionValidationPolicyConfig policy : connector.getConnectionValidationPolicies()) {
            // Non-automatic policies take no part in this check.
            if (!policy.isAutomatic()) {
                continue;
            }
            final boolean valid = policy.isConnectionValid(remoteAddress, remoteLocale);
            if (policy.getType() == ValidationPolicyConfig.Type.WHITELIST) {
                hasWhitelist = true;
                whiteListValid |= valid;
            } else if (!valid) {
                return false;
            }
        }

        // Example: two whitelists, one failing and one passing, leave whiteListValid true, so the
        // connection is allowed. With no automatic policies at all, the result is true.
        if (hasWhitelist && !whiteListValid) {
            return false;
        }

        return true;
    }
}
