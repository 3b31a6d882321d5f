package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientLocation;

import net.jcip.annotations.Immutable;

/**
 * Client location immutable.
 *
 */
@Immutable
public final class ClientLocationImpl implements ClientLocation {

    private final String theAddress;
    private final String theHostName;
    private final String theResolvedName;
    private final ClientLocation.AddressType theAddressType;
    private final ClientLocation.CountryDetails theCountryDetails;
    /**
     * After construction every field is non-null, which equals, hashCode and toString rely on
     * without null checks.
     */
    private final ClientLocation.Coordinates theCoordinates;

    /**
     * Construct a location using individual field values. A {@code null} host
     * name is substituted with the address, a {@code null} resolved name with
     * the host name, and a {@code null} country details or coordinates with
     * the appropriate {@code UNKNOWN} value.
     *
     * @param address the address - may not be {@code null}
     * @param hostName the host name, may be {@code null}
     * @param resolvedName the reverse resolution of the client's address, may
     * be {@code null}
     * @param addressType the type of address, may not be {@code null}
     * @param countryDetails describes the client based on its location, may be
     * {@code null}
     * @param coordinates the coordinates that describe the location of the
     * client, may be {@code null}
     * @throws IllegalArgumentException if the address or address type is
     * {@code null}
     */
    public ClientLocationImpl(
        final String address,
        final String hostName,
        final String resolvedName,
        final ClientLocation.AddressType addressType,
        final ClientLocation.CountryDetails countryDetails,
        final ClientLocation.Coordinates coordinates)
            throws IllegalArgumentException {

        // The address is checked first because the host name, and through it the resolved name,
        // may fall back to it.
        if (address == null) {
            throw new IllegalArgumentException("Null address");
        }
        theAddress = address;

        if (hostName == null) {
            theHostName = address;
        }
        else {
            theHostName = hostName;
        }

        if (resolvedName == null) {
            theResolvedName = theHostName;
        }
        else {
            theResolvedName = resolvedName;
        }

        // The address type has no fallback value and is checked only after the name fields are
        // set.
        if (addressType == null) {
            throw new IllegalArgumentException("Null address type");
        }
        theAddressType = addressType;

        // Missing country details and coordinates take the UNKNOWN_COUNTRY and UNKNOWN_COORDINATES
        // constants rather than staying null.
        if (countryDetails == null) {
            theCountryDetails = UNKNOWN_COUNTRY;
        }
        else {
            theCountryDetails = countryDetails;
        }

        if (coordinates == null) {
            theCoordinates = UNKNOWN_COORDINATES;
        }
        else {
            theCoordinates = coordinates;
        }
    }

    @Override
    public String getAddress() {
        return theAddress;
    }

    @Override
    public String getHostName() {
        return theHostName;
    }

    @Override
    public String getResolvedName() {
        return theResolvedName;
    }

    @Override
    public ClientLocation.CountryDetails getCountryDetails() {
        return theCountryDetails;
    }

    @Override
    public ClientLocation.AddressType getAddressType() {
        return theAddressType;
    }

    @Override
    public ClientLocation.Coordinates getCoordinates() {
        return theCoordinates;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means only ClientLocationImpl instances can be equal. The
        // address type is compared by identity.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final ClientLocationImpl other = (ClientLocationImpl)obj;
        return theAddress.equals(other.theAddress)
            && theHostName.equals(other.theHostName)
            && theResolvedName.equals(other.theResolvedName)
            && (theAddressType == other.theAddressType)
            && theCoordinates.equals(other.theCoordinates)
            && theCountryDetails.equals(other.theCountryDetails);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal locations give equal hashes.
        final int prime = 31;
        int result = theAddress.hashCode();
        result = prime * result + theHostName.hashCode();
        result = prime * result + theResolvedName.hashCode();
        result = prime * result + theAddressType.hashCode();
        result = prime * result + theCoordinates.hashCode();
        result = prime * result + theCountryDetails.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder()
            .append("Address=").append(theAddress)
            .append(", Host=").append(theHostName)
            .append(", Resolved=").append(theResolvedName)
            .append(", Type=").append(theAddressType)
            .append(", Coordinates=[").append(theCoordinates).append("]")
            .append(", Country Details=[").append(theCountryDetails)
            .append("]");
        return sb.toString();
    }

    /**
     * Client location country details immutable implementation.
     *
     */
    @Immutable
    public static final class CountryDetailsImpl
        implements ClientLocation.CountryDetails {

        /**
         * Both fields are dereferenced by equals and hashCode, so callers must pass a non-null
         * country and language.
         */
        private final String theCountry;
        private final String theLanguage;

        /**
         * Construct.
         *
         * @param country the country details
         * @param language the language for the country
         */
        public CountryDetailsImpl(final String country, final String language) {
            theCountry = country;
            theLanguage = language;
        }

        @Override
        public String getCountry() {
            return theCountry;
        }

        @Override
        public String getLanguage() {
            return theLanguage;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }
            final CountryDetailsImpl other = (CountryDetailsImpl)obj;
            return theCountry.equals(other.theCountry)
                && theLanguage.equals(other.theLanguage);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = theCountry.hashCode();
            result = prime * result + theLanguage.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // The initial capacity of 100 only sizes the buffer; longer text still fits.
            final StringBuilder sb = new StringBuilder(100);
            sb.append("Country=").append(theCountry)
                .append(", Language=").append(theLanguage);
            return sb.toString();
        }
    }

    /**
     * Client location coordinates immutable implementation.
     *
     */
    @Immutable
    public static final class CoordinatesImpl
        implements ClientLocation.Coordinates {

        private final float theLatitude;
        private final float theLongitude;

        /**
         * Construct.
         *
         * @param latitude the coordinates' latitude
         * @param longitude the coordinates' longitude
         */
        public CoordinatesImpl(final float latitude, final float longitude) {
            // Values are stored as given, with no range check on latitude or longitude.
            theLatitude = latitude;
            theLongitude = longitude;
        }

        @Override
        public float getLatitude() {
            return theLatitude;
        }

        @Override
        public float getLongitude() {
            return theLongitude;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }
            final CoordinatesImpl other = (CoordinatesImpl)obj;
            // Compares bit patterns rather than using ==. As a result NaN equals NaN and 0.0f
            // differs from -0.0f, which keeps equals consistent with hashCode.
            return Float.floatToIntBits(theLatitude) == Float
                    .floatToIntBits(other.theLatitude)
                && Float.floatToIntBits(theLongitude) == Float
                    .floatToIntBits(other.theLongitude);
        }

        @Override
        public int hashCode() {
            // Built from the same bit patterns that equals compares, so equal coordinates always
            // hash equally.
            return Float.floatToIntBits(theLatitude)
                + Float.floatToIntBits(theLongitude);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(100);
            sb.append("Latitude=").append(theLatitude)
                .append(", Longitude=").append(theLongitude);
            return sb.toString();
        }
    }
}
