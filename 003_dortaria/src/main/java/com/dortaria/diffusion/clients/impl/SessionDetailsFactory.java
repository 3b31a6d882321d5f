package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;

/**
 * Factory interface for creating client session details.
 *
 */
public interface SessionDetailsFactory {

    /**
     * Create session summary.
     *
     * @param connectionInfo ConnectionInfo.
     * @param principal identifying the session.
     * @return session summary.
     */
    ClientSummary createClientSummary(ConnectionInfo connectionInfo, String principal);

    /**
     * Create client's session location.
     *
     * @param connectionInfo ConnectionInfo.
     * @param whoIsDetails WhoIsDetails.
     * @param geoIpData GeoIPData.
     * @return client's session location.
     */
    ClientLocation createClientLocation(ConnectionInfo connectionInfo, WhoIsDetails whoIsDetails, GeoIPData geoIpData);
}
