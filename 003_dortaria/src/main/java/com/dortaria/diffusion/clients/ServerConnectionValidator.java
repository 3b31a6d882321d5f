/*
 * Decides whether a connection arriving on a named connector may proceed, by resolving the remote
 * address to a locale and checking it against that connector's automatic validation policies.
 * Non-whitelist policies act as vetoes, while whitelist policies, if any exist, need at least one
 * match.
 */
package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Validate connections against the server connection policies.
 */
public class ServerConnectionValidator implements ConnectionValidator {

    @Override
    public boolean isConnectionAllowed(String connectorName, InetSocketAddress remoteAddress) {
        
        /*
         * Locale of the remote address, passed to the policies.
         */
        Locale remoteLocale = null;
        // Resolved once and shared by every policy check below.
        remoteLocale = GeoIPManager.getLocale(remoteAddress.getAddress());
        
        ConnectorConfig connector = ConfigManager.getServerConfig().getConnector(connectorName);

        if (connector != null) {
            
            /* 
             * If there is at least one WHITELIST policy, then
             * the address must match at least one.
             */
            boolean hasWhitelist = false;
            int whitelistMatchCount = 0;
            for(ConnectionValidationPolicyConfig policy: connector.getConnectionValidationPolicies()) {
                // Non-automatic policies are skipped entirely and do not count toward
                // hasWhitelist.
                if (!policy.isAutomatic()) {
                    continue;
                }
                
                boolean isWhitelist = policy.getType() == ValidationPolicyConfig.Type.WHITELIST;
                hasWhitelist |= isWhitelist;
                
                boolean valid = policy.isConnectionValid(remoteAddress, remoteLocale);
                if (valid && isWhitelist) {
                    whitelistMatchCount++;
                }
                // A failing non-whitelist policy rejects at once, so a whitelist later in the list
                // never gets to accept the connection.
                if (!valid && !isWhitelist) {
                    return false;
                }
            }
            
            // With two automatic whitelist policies and neither valid, hasWhitelist is true and
            // the count is 0, so the connection is rejected.
            if (hasWhitelist && whitelistMatchCount == 0) {
                /* 
                 * No whitelist policy matched
                 */
                return false;
            }

        }
        
        
        // Also reached when the connector name is unknown, which allows the connection.
        return true;

    }

}
