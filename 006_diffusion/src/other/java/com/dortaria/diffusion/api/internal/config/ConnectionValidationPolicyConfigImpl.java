/*
 * Validates remote connections for the connector it belongs to, using the address, host name and
 * locale checks of its parent class. It also checks a bare address against the policy's address
 * patterns, where the whitelist or blacklist type decides whether a match means allowed or
 * refused.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Implementation of {@link ConnectionValidationPolicyConfig}.
 *
 */
public final class ConnectionValidationPolicyConfigImpl
extends ValidationPolicyConfigImpl
    implements ConnectionValidationPolicyConfig {

    /**
     * The connector to which this policy is attached.
     */
    private final ConnectorConfig theConnector;

    public ConnectionValidationPolicyConfigImpl(ConnectorConfig connector,
            String name) throws ConfigException {
        super(name);
        theConnector = connector;
    }

    @Override
    public ConnectorConfig getConnector() {
        return theConnector;
    }

    @Override
    public boolean isSubscription() {
        return false;
    }

    @Override
    public boolean isConnection() {
        return true;
    }

    @Override
    public boolean isConnectionValid(InetSocketAddress remoteAddress,
            Locale remoteLocale) {
        // A connection with no address is always refused.
        if (remoteAddress == null) {
            return false;
        }
        String address = null;
        String hostName = null;
        InetAddress inetAddress = remoteAddress.getAddress();
        if (inetAddress != null) {
            address = inetAddress.getHostAddress();
            // getHostName can trigger a reverse DNS lookup, so it is only called when the policy
            // has host or resolved names to check against.
            if (hasHostNames() || hasResolvedNames()) {
                hostName = inetAddress.getHostName();
            }
        } else {
            // The address is unresolved, so the host name string stands in for the address.
            address = remoteAddress.getHostName();
        }
        return validate(address, hostName, hostName, remoteLocale);
    }

    @Override
    public boolean isRemoteAddressValid(String address) {
        boolean result =
            getType() == ValidationPolicyConfig.Type.WHITELIST;
        for (String addr : getAddresses()) {
            if (address.matches(addr)) {
                return result;
            }
        }
        return !result;
    }
}
