package com.dortaria.diffusion.clients.geoip;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Interface to a GeoIP component.
 */
public interface GeoIPManager {

    /**
     * @return true if component is operational, false otherwise.
     */
    boolean isEnabled();

    /**
     * Retrieves the {@code Locale} associated with a given IP address or
     * host name.
     * This will usually be the native language for the country corresponding
     * to the IP.
     *
     * @param hostAddress the IP of the caller as a {@code String} it can also
     *                    be a hostname.
     * @return            the {@code Locale} of the IP address, or null if it
     * can't be
     * ascertained or the component is not operational.
     */
    Locale getLocale(String hostAddress);

    /**
     * NB This is for in process calls when we have atomic objects handy.
     *
     * @param inetAddress the IP of the caller
     * @return            the {@code Locale} of the IP address, or null if it
     * can't be
     * ascertained or the component is not operational.
     */
    Locale getLocale(InetAddress inetAddress);

    /**
     * Retrieves all location data associated with a given IP address.
     *
     * @param hostAddress the IP of the caller as a {@code String} it can also
     *                    be a hostname.
     * @return            the {@code GeoIPData} instance, or null if it can't
     * be
     * ascertained or the component is not operational.
     */
    GeoIPData getGeoIPData(String hostAddress);

    /**
     * NB This is for in process calls when we have atomic objects handy.
     *
     * @param inetAddress the IP of the caller
     * @return            the {@code GeoIPData} instance, or null if it can't be
     * ascertained or the component is not operational.
     */
    GeoIPData getGeoIPData(InetAddress inetAddress);
}
