package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Implementation of {@link ConnectionValidationPolicyConfig}.
 * 
 */
public final class ConnectionValidationPolicyConfigImpl extends
    ValidationPolicyConfigImpl implements ConnectionValidationPolicyConfig
{
    /**
     * Constructor.
     * 
     * @param name
     *            The name of the policy entry.
     * 
     * @throws ConfigException
     *             If the name is not valid.
     */
    public ConnectionValidationPolicyConfigImpl(String name)
        throws ConfigException
    {
        super(name);
    }

    @Override
    public boolean isConnectionValid(InetSocketAddress remoteAddress,
        Locale remoteLocale)
    {
        // A missing address is rejected without consulting the policy.
        if(remoteAddress == null)
        {
            return false;
        }

        String hostName = null;
        final InetAddress inetAddress = remoteAddress.getAddress();

        final String address;
        if(inetAddress != null)
        {
            address = inetAddress.getHostAddress();
            // The host name is fetched only when host-name or resolved-name rules exist, since
            // getHostName may do a reverse lookup. Otherwise hostName stays null and validate
            // skips those checks.
            if(hasHostNames() || hasResolvedNames())
            {
                hostName = inetAddress.getHostName();
            }
        }
        else
        {
            // Unresolved address: fall back to the host name
            address = remoteAddress.getHostName();
        }

        // The same host name serves as both the host name and the resolved name.
        return validate(address, hostName, hostName, remoteLocale);
    }

    @Override
    public boolean isRemoteAddressValid(String address)
    {
        // For a whitelist, a match returns true and no match returns false. A blacklist inverts
        // both results.
        boolean result = getType() == ValidationPolicyConfig.Type.WHITELIST;

        for(final String addr : getAddresses())
        {
            if(address.matches(addr))
            {
                return result;
            }
        }

        // No address matched, so the opposite of the match result applies
        return !result;
    }
}
