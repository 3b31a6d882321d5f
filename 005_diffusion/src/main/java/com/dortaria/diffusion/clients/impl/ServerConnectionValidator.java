package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * Implementation that determines if connections using given addresses are
 * allowed via the connector's validation policies and GeoIP information.
 *
 */
@Immutable
public final class ServerConnectionValidator implements ConnectionValidator {

    /**
     * GeoIP manager for determining location information.
     */
    private final GeoIPManager geoIPManager;

    /**
     * Constructor.
     *
     * @param geoIPManager the GeoIP manager to use for location based rules
     */
    public ServerConnectionValidator(final GeoIPManager geoIPManager) {
        this.geoIPManager = geoIPManager;
    }

    @Override
    public boolean isConnectionAllowed(
            final ConnectorConfig connector,
            final InetSocketAddress address) {
        boolean hasWhitelist = false;
        boolean whiteListValid = false;

        // The GeoIP lookup happens only when at least one policy exists. It is repeated for each
        // policy while the lookup keeps returning null.
        Locale locale = null;
        for (final ConnectionValidationPolicyConfig policy
                : connector.getConnectionValidationPolicies()) {
            if (locale == null) {
                // Only lookup the provider for the locale when required.
                locale = geoIPManager.getLocale(address.getAddress());
            }

            final boolean valid = policy.isConnectionValid(address, locale);
            // Whitelist policies are OR'd, so one passing whitelist is enough. Every other policy
            // must pass, and the first failure rejects immediately, even if a later whitelist
            // would match.
            if (policy.getType() == ValidationPolicyConfig.Type.WHITELIST) {
                hasWhitelist |= true;
                whiteListValid |= valid;
            }
            else if (!valid) {
                return false;
            }
        }
        // With no policies the connection is allowed. If whitelists exist but none matched, it is
        // rejected.
        return !hasWhitelist || whiteListValid;
    }
}
