package com.dortaria.diffusion.client.details;

/**
 * Provides location details about the client.
 */
public interface ClientLocation {

    /**
     * An Enum of all possible address types.
     */
    enum AddressType {

        /** A global address. */
        GLOBAL,

        /** A local address. */
        LOCAL,

        /** A loopback address. */
        LOOPBACK,

        /** An address of unknown type. */
        UNKNOWN
    }

    /**
     * Singleton instance of <code>CountryDetails</code> implementation indicating unknown country details.
     */
    CountryDetails UNKNOWN_COUNTRY = new CountryDetails() {
        @Override
        public String getCountry() {
            // Empty rather than null, as CountryDetails promises for unavailable values, so
            // callers can use the result without a null check.
            return "";
        }

        @Override
        public String getLanguage() {
            // Same rule as the country: an unavailable language is an empty string, never null.
            return "";
        }

        @Override
        public String toString() {
            // Gives logs a readable label; the anonymous class would otherwise print only its
            // class name and hash code.
            return "Unknown Country";
        }
    };

    /**
     * Singleton instance of <code>Coordinates</code> implementation indicating unknown geographic location.
     */
    Coordinates UNKNOWN_COORDINATES = new Coordinates() {
        @Override
        public float getLatitude() {
            // NaN marks an unavailable value, as Coordinates documents. NaN is unequal to
            // everything, itself included, so callers must test with Float.isNaN, not ==.
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            // Same NaN rule as the latitude, so both values of the unknown location fail every
            // comparison alike.
            return Float.NaN;
        }

        @Override
        public String toString() {
            return "Unknown Coordinates";
        }
    };

    /**
     * Get the remote address.
     * 
     * @return The remote address or an empty string.
     */
    String getAddress();

    /**
     * Get the host name.
     * 
     * @return The hostname, or an empty string.
     */
    String getHostName();

    /**
     * <p>
     * Returns the hostname as resolved by the reverse DNS look up for the
     * client's address. If the client could not be resolved, this will be an
     * empty string.
     * </p>
     * 
     * @return The resolved client hostname (if found) or an empty string.
     */
    String getResolvedName();

    /**
     * Get the country details.
     * 
     * @return The <code>CountryDetails</code>.
     */
    CountryDetails getCountryDetails();

    /**
     * Get the address type.
     * 
     * @return The <code>AddressType</code>.
     */
    AddressType getAddressType();

    /**
     * Get the geographic coordinates.
     * 
     * @return The <code>Coordinates</code>.
     */
    Coordinates getCoordinates();

    /**
     * Indicates details about a client's country and the language it uses.
     */
    interface CountryDetails {

        /**
         * Get the country name.
         * 
         * @return The country name, or empty string if unavailable.
         */
        String getCountry();

        /**
         * Get the country language.
         * 
         * @return The country language, or empty string if unavailable.
         */
        String getLanguage();
    }

    /**
     * Indicates a clients geographic location.
     */
    interface Coordinates {

        /**
         * Get the latitude.
         * 
         * @return The latitude, or <code>Float.NaN</code> if unavailable.
         */
        float getLatitude();

        /**
         * Get the longitude.
         * 
         * @return The longitude, or <code>Float.NaN</code> if unavailable.
         */
        float getLongitude();
    }
}
