package com.dortaria.diffusion.clients.geoip;

import net.jcip.annotations.Immutable;

/**
 * A geographic position: a latitude and a longitude, in degrees.
 */
@Immutable
public final class GeoLocation {

    private final float theLatitude;
    private final float theLongitude;

    /**
     * Constructor.
     *
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public GeoLocation(float latitude, float longitude) {
        theLatitude = latitude;
        theLongitude = longitude;
    }

    /**
     * @return the latitude
     */
    public float getLatitude() {
        return theLatitude;
    }

    /**
     * @return the longitude
     */
    public float getLongitude() {
        return theLongitude;
    }

    @Override
    public String toString() {
        return "Latitude=" + theLatitude + ", Longitude=" + theLongitude;
    }
}
