package com.dortaria.diffusion.api.whois;

/**
 * Stores the latitude and longitude for an IP address.
 *
 */
public final class GeoLocation
{
    /**
     * No range check is made; values are stored exactly as given.
     */
    private float theLatitude;
    private float theLongitude;


    /**
     * Creates a position at <em>0.0</em> latitude and <em>0.0</em> longitude.
     */
    public GeoLocation()
    {
        // Without arguments the position is latitude 0 and longitude 0.
        this(0f,0f);
    }


    /**
     * Constructs a new GeoLocation with given latitude and longitude values.
     *
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public GeoLocation(float latitude, float longitude)
    {
        this.theLatitude = latitude;
        this.theLongitude = longitude;
    }

    /**
     * Returns the latitude.
     *
     * @return the latitude
     */
    public float getLatitude()
    {
        return theLatitude;
    }

    /**
     * Returns the longitude.
     *
     * @return the longitude
     */
    public float getLongitude()
    {
        return theLongitude;
    }
}
