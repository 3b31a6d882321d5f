package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.client.types.Credentials;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * All information required to track the state of a connection.
 */
@ThreadSafe
final class ConnectionState {
    /**
     * Fixed at construction and final, so they are read without locking.
     */
    private final String principal;
    private final Credentials credentials;

    /**
     * Set after construction, possibly from other threads, so they are guarded by this instance's
     * monitor. Both are null until set.
     */
    @GuardedBy("this")
    private GeoIPData geoIpData;
    @GuardedBy("this")
    private WhoIsDetails whoIsDetails;

    /**
     * Constructor.
     */
    public ConnectionState(String principal, Credentials credentials) {
        this.principal = principal;
        this.credentials = credentials;
    }

    /**
     * @return principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return Location specific GeoIP data
     */
    public synchronized GeoIPData getGeoIpData() {
        return geoIpData;
    }

    /**
     * @param geoIpData Location specific GeoIP data
     */
    public synchronized void setGeoIpData(GeoIPData geoIpData) {
        this.geoIpData = geoIpData;
    }

    /**
     * Stores WHOIS details.
     *
     * @param whoIsDetails WHOIS details
     */
    public synchronized void setWhoIsDetails(WhoIsDetails whoIsDetails) {
        this.whoIsDetails = whoIsDetails;
    }

    /**
     * @return WHOIS details
     */
    public synchronized WhoIsDetails getWhoIsDetails() {
        return whoIsDetails;
    }
}
