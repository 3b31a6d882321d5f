/*
 * Holds an immutable client location and fills in defaults at construction, so no field keeps a
 * null argument. The host name falls back to the address and the resolved name to the host name.
 * Missing country details or coordinates fall back to the UNKNOWN_COUNTRY and UNKNOWN_COORDINATES
 * constants from ClientLocation. Because of this, equals, hashCode and toString use the fields
 * directly without null checks. The nested CountryDetailsImpl and CoordinatesImpl are plain value
 * holders with field-wise equality, and ClientLocationSerialiser builds all three when reading.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientLocation;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ClientLocation}.
 */
@Immutable
public final class ClientLocationImpl implements ClientLocation {

    /**
     * Address and address type are required; the other four fields are derived in the constructor
     * when the caller passes null.
     */
    private final String theAddress;
    private final String theHostName;
    private final String theResolvedName;
    private final AddressType theAddressType;
    private final CountryDetails theCountryDetails;
    private final Coordinates theCoordinates;


    /**
     * Constructor.
     *
     * @param address             Must be non-null.
     * @param hostName            May be null, in which case host will fall back to address
     * @param resolvedName        May be null, in which case resolved name will fall back to host
     * @param addressType         Must be non-null.
     * @param countryDetails      May be null, in which case unknown country details are used.
     * @param coordinates         May be null, in which case unknown coordinates are used.
     * @throws IllegalArgumentException if address or address type is null.
     */
    public ClientLocationImpl(String address,
                              String hostName,
                              String resolvedName,
                              AddressType addressType,
                              CountryDetails countryDetails,
                              Coordinates coordinates) throws IllegalArgumentException {
        // The address is validated first because the host and resolved name fallbacks below both
        // derive from it.
        if (address == null) {
            throw new IllegalArgumentException("Null address");
        }
        this.theAddress = address;

        // Example: address "a" with hostName and resolvedName both null gives host "a" and then,
        // since the next step reads the host already set, resolved "a" too.
        if (hostName == null) {
            this.theHostName = address;
        } else {
            this.theHostName = hostName;
        }

        // This falls back to theHostName, not the raw hostName argument, so it must stay after the
        // host name assignment.
        if (resolvedName == null) {
            this.theResolvedName = this.theHostName;
        } else {
            this.theResolvedName = resolvedName;
        }

        // If both address and type are null, the address message is the one reported, because that
        // check runs first.
        if (addressType == null) {
            throw new IllegalArgumentException("Null address type");
        }
        this.theAddressType = addressType;

        // The defaults come from the ClientLocation interface, so an unknown country is shown by a
        // shared constant rather than by null.
        if (countryDetails == null) {
            this.theCountryDetails = UNKNOWN_COUNTRY;
        } else {
            this.theCountryDetails = countryDetails;
        }

        if (coordinates == null) {
            this.theCoordinates = UNKNOWN_COORDINATES;
        } else {
            this.theCoordinates = coordinates;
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
    public CountryDetails getCountryDetails() {
        return theCountryDetails;
    }


    @Override
    public AddressType getAddressType() {
        return theAddressType;
    }


    @Override
    public Coordinates getCoordinates() {
        return theCoordinates;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        } else {
            final ClientLocationImpl other = (ClientLocationImpl) obj;
            // Address type is compared by identity. The other fields use equals, which relies on
            // the constructor never storing a null argument.
            return theAddress.equals(other.theAddress)
                   && theHostName.equals(other.theHostName)
                   && theResolvedName.equals(other.theResolvedName)
                   && (theAddressType == other.theAddressType)
                   && theCoordinates.equals(other.theCoordinates)
                   && theCountryDetails.equals(other.theCountryDetails);
        }
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        // A 31-based fold over the same six fields that equals compares, so equal locations get
        // equal hashes.
        int result = theAddress.hashCode();
        result = (prime * result) + theHostName.hashCode();
        result = (prime * result) + theResolvedName.hashCode();
        result = (prime * result) + theAddressType.hashCode();
        result = (prime * result) + theCoordinates.hashCode();
        result = (prime * result) + theCountryDetails.hashCode();
        return result;
    }


    @Override
    public String toString() {
        // Produces for example "Address=a, Host=a, Resolved=a, Type=..." and shows the nested
        // details in brackets through their own toString.
        final StringBuilder sb = new StringBuilder()
                                         .append("Address=").append(theAddress)
                                         .append(", Host=").append(theHostName)
                                         .append(", Resolved=").append(theResolvedName)
                                         .append(", Type=").append(theAddressType)
                                         .append(", Coordinates=[").append(theCoordinates).append("]")
                                         .append(", Country Details=[").append(theCountryDetails).append("]")
                                         ;
        return sb.toString();
    }


    /**
     * Implementation of {@link ClientLocation.CountryDetails}.
     */
    @Immutable
    public static final class CountryDetailsImpl implements CountryDetails {
        /**
         * Stored as given with no null check, while equals and hashCode dereference both fields,
         * so callers must pass a non-null country and language.
         */
        private final String theCountry;
        private final String theLanguage;

        /**
         * Constructor.
         *
         * @param country         the client's country.
         * @param language        the client's language.
         */
        public CountryDetailsImpl(String country, String language) {
            super();
            this.theCountry = country;
            this.theLanguage = language;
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
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                final CountryDetailsImpl other = (CountryDetailsImpl) obj;
                // Both strings must match exactly, so case and whitespace are significant.
                return theCountry.equals(other.theCountry)
                       && theLanguage.equals(other.theLanguage)
                ;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = theCountry.hashCode();
            result = (prime * result) + theLanguage.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Country=").append(theCountry)
                       .append(", Language=").append(theLanguage)
                       ;
            return sb.toString();
        }
    }

    /**
     * Implementation of {@link ClientLocation.Coordinates}.
     */
    @Immutable
    public static final class CoordinatesImpl implements Coordinates {
        /**
         * Any float is accepted, including NaN and infinities, because no range check limits
         * latitude or longitude.
         */
        private final float theLatitude;
        private final float theLongitude;

        /**
         * Constructor.
         *
         * @param latitude        the client's latitude.
         * @param longitude       the client's longitude.
         */
        public CoordinatesImpl(float latitude, float longitude) {
            super();
            this.theLatitude = latitude;
            this.theLongitude = longitude;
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
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                final CoordinatesImpl other = (CoordinatesImpl) obj;
                // floatToIntBits treats every NaN as one canonical value, so two NaN coordinates
                // compare equal here, while 0.0f and -0.0f compare unequal, unlike with the ==
                // operator.
                return Float.floatToIntBits(theLatitude) == Float.floatToIntBits(other.theLatitude)
                       && Float.floatToIntBits(theLongitude) == Float.floatToIntBits(other.theLongitude);
            }
        }
        
        @Override
        public int hashCode() {
            // The sum of the two bit patterns is consistent with equals; swapped latitude and
            // longitude give the same hash but are still unequal.
            return Float.floatToIntBits(theLatitude) + Float.floatToIntBits(theLongitude);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Latitude=").append(theLatitude)
                       .append(", Longitude=").append(theLongitude)
                       ;
            return sb.toString();
        }
    }
}
