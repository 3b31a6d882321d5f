package com.dortaria.diffusion.api.whois;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Interface to GeoIPData.
 *
 * <p>
 * Locates IP addresses on the globe.
 * </p>
 *
 */
public interface GeoIPData
{

    /**
     * Returns the locale for the IP address.
     *
     * @return the locale.
     */
    Locale getLocale();


    /**
     * Returns the latitude and longitude for the IP address.
     *
     * @return the GeoLocation object.
     */
    GeoLocation getGeoLocation();

    /**
     * Returns the distance of this IP address from the given location in <code>km</code>.
     *
     * @param otherLocation GeoLocation of another point.
     * @return  distance in km of the two positions.
     */
    public double getDistance(GeoLocation otherLocation);

    /**
     * Returns Internet address.
     *
     * @return internet address object
     */
    public InetAddress getIPAddress();
}
