/*
 * Holds one client's location as fixed values: address, country and language codes, and latitude
 * and longitude as floats, with NaN marking an unknown coordinate. It is built either from a
 * database lookup result or from the $-prefixed session properties that
 * FixedSessionPropertiesGenerator writes, so a stored session's location can be rebuilt. Each
 * accessor call returns a new Locale or GeoLocation, and getDistance applies the haversine
 * great-circle formula to this position and another.
 */
package com.dortaria.diffusion.clients.geoip;

import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation Class for IP lookup data.
 */
@Immutable
final class GeoIPDataImpl implements GeoIPData {
    private final static double EARTH_DIAMETER = 12756.4;
    private final static double PI = 3.14159265;
    private final static double RAD_CONVERT = 0.017453292500000002;
    private final String theCountry;
    private final String theLanguage;
    private final float theLatitude;
    private final float theLongitude;
    private final InetAddress theAddress;

    /**
     * Actual constructor where the fields are set.
     *
     * @param inetAddress the {@code InetAddress} we are getting data for
     * @param locale      the {@code Locale} discovered from the IP lookup
     * @param latitude    the latitude representation of the geo location
     * @param longitude   the longitude representation of the geo location
     */
    GeoIPDataImpl(
        InetAddress inetAddress,
        Locale locale,
        float latitude,
        float longitude) {
        // Only country and language are kept, so any variant or script in the given locale is
        // dropped and getLocale rebuilds a locale from these two parts.
        theAddress = inetAddress;
        theCountry = locale.getCountry();
        theLanguage = locale.getLanguage();
        theLatitude = latitude;
        theLongitude = longitude;

    }

    /**
     * Constructor using session properties.
     *
     * @param properties the session properties.
     */
    GeoIPDataImpl(Map<String, String> properties) {
        InetAddress address;
        try {
            // An address that cannot be resolved, or whose resolution a security manager refuses,
            // falls back to loopback so construction never fails here; a host name may cause a
            // name lookup.
            address = InetAddress.getByName(properties.get("$ClientIP"));
        }
        catch (@SuppressWarnings("unused") UnknownHostException | SecurityException ex) {
            address = InetAddress.getLoopbackAddress();
        }
        theAddress = address;
        // Missing country or language become the empty string, as the generator writes for unknown
        // locations.
        theCountry = properties.getOrDefault("$Country", "");
        theLanguage = properties.getOrDefault("$Language", "");
        float latitude;
        try {
            // A missing latitude is replaced by UNKNOWN_COORDINATE and then parsed; any text that
            // does not parse as a float is stored as NaN. Longitude below follows the same rule.
            latitude = Float.parseFloat(properties.getOrDefault("$Latitude", ServerPropertyUtils.UNKNOWN_COORDINATE));
        }
        catch (@SuppressWarnings("unused") NumberFormatException ex) {
            latitude = Float.NaN;
        }
        theLatitude = latitude;
        float longitude;
        try {
            longitude = Float.parseFloat(properties.getOrDefault("$Longitude", ServerPropertyUtils.UNKNOWN_COORDINATE));
        }
        catch (@SuppressWarnings("unused") NumberFormatException ex) {
            longitude = Float.NaN;
        }
        theLongitude = longitude;
    }

    @Override
    public InetAddress getIPAddress() {
        return theAddress;
    }

    @Override
    public Locale getLocale() {
        return new Locale(theLanguage, theCountry);
    }

    @Override
    public GeoLocation getGeoLocation() {
        return new GeoLocation(theLatitude, theLongitude);
    }

    @Override
    public double getDistance(GeoLocation to) {
        // Latitudes are scaled by RAD_CONVERT and narrowed to float, while the longitude
        // difference is taken first and scaled afterwards; for identical points dLat and dLon are
        // 0, temp is 0 and atan2(0, 1) gives a distance of 0.
        final float lat1 = (float) (theLatitude * RAD_CONVERT);
        final float lon1 = theLongitude;
        final float lat2 = (float) (to.getLatitude() * RAD_CONVERT);
        final float lon2 = to.getLongitude();
        final double dLat = lat2 - lat1;
        final double dLon = (lon2 - lon1) * RAD_CONVERT;
        // Multiplying atan2(sqrt(temp), sqrt(1 - temp)) by a diameter equals twice the radius
        // times that angle, the great-circle distance; any NaN coordinate makes the result NaN.
        final double temp =
            (Math.pow((Math.sin(dLat / 2)), 2) + Math.cos(lat1) *
                Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2));

        return EARTH_DIAMETER * Math.atan2(Math.sqrt(temp), Math.sqrt(1 - temp));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result +
            ((theAddress == null) ? 0 : theAddress.hashCode());
        result = prime * result + theCountry.hashCode();
        result = prime * result + theLanguage.hashCode();
        result = prime * result + Float.floatToIntBits(theLatitude);
        result = prime * result + Float.floatToIntBits(theLongitude);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GeoIPDataImpl impl = (GeoIPDataImpl) obj;
        // Comparing floatToIntBits instead of using == makes two NaN coordinates equal, so
        // unlocated records can match and hashCode stays consistent, while 0.0 and -0.0 count as
        // different.
        return
            Objects.equals(theAddress,
                impl.theAddress) && theCountry.equals(impl.theCountry) &&
                theLanguage.equals(impl.theLanguage) &&
                Float.floatToIntBits(theLatitude) ==
                    Float.floatToIntBits(impl.theLatitude) &&
                Float.floatToIntBits(theLongitude) ==
                    Float.floatToIntBits(impl.theLongitude);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(50).append("Locale=").append(
            theLanguage).append('_').append(theCountry);
        // The address is left out only when null; coordinates are always printed, NaN included.
        if (theAddress != null) {
            sb.append(", IPAddress=").append(theAddress);
        }
        sb.append(", GeoLocation=").append("Latitude=").append(
            theLatitude).append(", Longitude=").append(theLongitude);
        return sb.toString();
    }
}
