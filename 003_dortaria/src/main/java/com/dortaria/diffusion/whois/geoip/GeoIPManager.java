package com.dortaria.diffusion.whois.geoip;

import com.dortaria.diffusion.api.whois.GeoIPData;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Locates IP addresses using a GeoIP database.
 */
public interface GeoIPManager {

    /**
     * @return true if the database is loaded and lookups can be made
     */
    boolean isEnabled();

    /**
     * @param address a host name or address
     * @return the locale of the address, or null if it cannot be located
     */
    Locale getLocale(String address);

    /**
     * @param address the address
     * @return the locale of the address, or null if it cannot be located
     */
    Locale getLocale(InetAddress address);

    /**
     * @param address the address
     * @return the GeoIP data of the address, or null if it cannot be located
     */
    GeoIPData getGeoIPData(InetAddress address);

    /**
     * @param address a host name or address
     * @return the GeoIP data of the address, or null if it cannot be located
     */
    GeoIPData getGeoIPData(String address);
}
