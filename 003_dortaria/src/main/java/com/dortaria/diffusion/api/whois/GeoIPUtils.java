package com.dortaria.diffusion.api.whois;

import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Utility class for looking up locales based on IP addresses.
 */
public final class GeoIPUtils
{

    /**
     * Returns <code>true</code> if GeoIP lookups are enabled.
     *
     * @return <code>true</code> if GeoIP lookups are enabled.
     */
    public boolean isEnabled()
    {
        // Unlike the lookups below, this is an instance method, so a caller needs an object to ask
        // it. All three calls only delegate to GeoIPManager.
        return GeoIPManager.isEnabled();
    }

    /**
     * Returns the locale for the given IP address.
     * <p>
     * The format of the address *must* be in dotted '.' notation such as
     * <code>nnn.nnn.nnn.nnn</code> and the addresses must be resolved
     * references not names.
     * </p>
     *
     * @param ipAddress the address to lookup
     * @return the locale.
     */
    public static Locale getLocale(final String ipAddress)
    {
        return GeoIPManager.getLocale(ipAddress);
    }


    /**
     * Returns the details for the given IP address.
     * <p>
     * The format of the address *must* be in dotted '.' notation such as
     * <code>nnn.nnn.nnn.nnn</code> and the addresses must be resolved
     * references not names.
     * </p>
     *
     * @param ipAddress the address to lookup
     * @return the GeoIPData
     */
    public static GeoIPData getGeoIPData(final String ipAddress)
    {
        // The string form expects a dotted numeric address; use the InetAddress overload for an
        // address already resolved.
        return GeoIPManager.getGeoIPData(ipAddress);
    }


    /**
     * Returns the details for the given internet address.
     *
     * <p>
     * Note that the addresses must be resolved
     * references not names.
     * </p>
     *
     * @param address the address to lookup
     * @return the GeoIPData
     */
    public static GeoIPData getGeoIPData(final InetAddress address)
    {
        return GeoIPManager.getGeoIPData(address);
    }
}
