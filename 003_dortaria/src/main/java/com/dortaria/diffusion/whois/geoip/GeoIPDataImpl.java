package com.dortaria.diffusion.whois.geoip;

import com.maxmind.geoip.Location;
import com.dortaria.diffusion.api.whois.GeoIPData;
import com.dortaria.diffusion.api.whois.GeoLocation;

import java.net.InetAddress;
import java.util.Locale;

/**
 * GeoIP data of an address, from a location found in the GeoIP database.
 */
final class GeoIPDataImpl implements GeoIPData {

    private final Location theLocation;

    private final Locale theLocale;

    private InetAddress theIPAddress;

    /**
     * Constructor.
     *
     * @param location the location found in the database
     * @param locale the locale of the address
     */
    GeoIPDataImpl(final Location location, final Locale locale) {
        theLocation = location;
        theLocale = locale;
    }

    @Override
    public Locale getLocale() {
        return theLocale;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return new GeoLocation(theLocation.latitude, theLocation.longitude);
    }

    @Override
    public double getDistance(final GeoLocation otherLocation) {
        final Location other = new Location();
        other.latitude = otherLocation.getLatitude();
        other.longitude = otherLocation.getLongitude();
        return theLocation.distance(other);
    }

    @Override
    public InetAddress getIPAddress() {
        return theIPAddress;
    }

    /**
     * @param address the address that was looked up
     */
    void setIPAddress(final InetAddress address) {
        theIPAddress = address;
    }
}
