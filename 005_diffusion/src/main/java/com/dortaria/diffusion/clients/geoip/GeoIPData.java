package com.dortaria.diffusion.clients.geoip;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Interface for GeoIP data.
 */
public interface GeoIPData {

    /**
     * @return the locale of the country.
     */
    Locale getLocale();

    /**
     * @return the GeoLocation of this data.
     */
    GeoLocation getGeoLocation();

    /**
     * Determines the distance in kilometres between this GeoLocation and the
     * one supplied by the client code.
     *
     * @param to The other GeoLocation
     *
     * @return The distance in kilometres.
     */
    double getDistance(GeoLocation to);

    /**
     * @return the {@code InetAddress} this data is for.
     */
    InetAddress getIPAddress();
}
