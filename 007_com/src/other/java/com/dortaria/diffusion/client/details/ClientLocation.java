package com.dortaria.diffusion.client.details;

/**
 * Gives information about the near proximity of the client such as the address
 * that it is connecting from. Note that some clients, listed below,
 * may not populate details with
 * the address of the client even if the client is near the Diffusion server.
 *
 * <ul>
 *   <li>JavaScript clients which use HTTP long polling as their transport.</li>
 *   <li>Clients which are behind a NAT router.</li>
 * </ul>
 * {@link #getAddress 'the client address'} will not be provided for such
 * clients.
 * @deprecated
 */
@Deprecated
public interface ClientLocation {

    /**
     * Return the address type.
     *
     * @return AddressType the address type
     */
    AddressType getAddressType();

    /**
     * Return the decoded location details based on public records of IP address
     * allocation.
     *
     * @return the coordinates
     */
    Coordinates getCoordinates();

    /**
     * Return the country details.
     *
     * @return the country details
     */
    CountryDetails getCountryDetails();

    /**
     * Return the address of the client.
     *
     * @return the address of the client, or {@code null} if this isn't known
     */
    String getAddress();

    /**
     * Return the resolved client host name. The resolved name will only be
     * returned if they supply the client address and it is resolvable by the
     * diffusion server.
     *
     * @return the resolved client host name or {@code null} if not available.
     * The host name of the client can be returned while IP address is
     * unavailable if, for example, the DNS translations are set up correctly
     * but the attached subnet (if any) obscures the real Ip address.
     */
    String getResolvedName();

    /**
     * Returns an HTTP supplied user supplied name if one is supplied. This may
     * be NotAvailable.
     *
     * @return hostName the host name of the client (or NOT_AVAILABLE)
     */
    String getHostName();


    /**
     * The country details.
     */
    interface CountryDetails {

        /**
         * Return the name of the country. Will return an empty string if
         * the coordinates are unresolvable.
         *
         * @return the name of the country.
         */
        String getCountry();

        /**
         * Return the language. Will return an empty string if the coordinates
         * are unresolvable.
         *
         * @return language
         */
        String getLanguage();
    }


    /**
     * The coordinates for the client. Will return Float.NAN if the coordinates
     * are unresolvable.
     */
    interface Coordinates {

        /**
         * Return the latitude.
         *
         * @return the latitude
         */
        float getLatitude();

        /**
         * Return the longitude.
         *
         * @return the longitude
         */
        float getLongitude();
    }

    /**
     * Address Type.
     */
    enum AddressType {
        /**
         * Globally routable address.
         */
        GLOBAL,

        /**
         * Non-loopback, non-global (local) address.
         */
        LOCAL,

        /**
         * Loopback address (localhost).
         */
        LOOPBACK,

        /**
         * Unknown.
         */
        UNKNOWN
    }

    /**
     * Represents unknown country details.
     */
    static final CountryDetails UNKNOWN_COUNTRY = new CountryDetails() {
        // Shared instance returned when no country is known. Its accessors return empty strings,
        // as CountryDetails promises for unresolvable coordinates.
        @Override
        public String getCountry() {
            // An empty string, never null, so callers can use the result without a null check.
            return "";
        }

        @Override
        public String getLanguage() {
            return "";
        }

        @Override
        public String toString() {
            // Display text only. getCountry still returns an empty string, so code should not test
            // country details by comparing this text.
            return "Unknown Country";
        }
    };

    /**
     * Represents unknown coordinates.
     */
    static final Coordinates UNKNOWN_COORDINATES = new Coordinates() {
        // Shared instance returned when no position is known. Both accessors return Float.NaN, as
        // the Coordinates contract states.
        @Override
        public float getLatitude() {
            // NaN is not equal to anything, itself included, so callers must use Float.isNaN
            // rather than == to spot unknown coordinates.
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public String toString() {
            return "Unknown Coordinates";
        }
    };
}
