/*
 * Builds immutable SessionDetails values from a map of session properties whose keys start with
 * "$", keeping only the requested detail types in an EnumMap. Two shared None instances stand for
 * "no details" (EMPTY_DETAILS) and "no session" (NO_SESSION), and the factories return
 * EMPTY_DETAILS instead of a map-backed instance with nothing in it. filterSessionDetails narrows
 * an existing details object, and changedTypes compares two objects type by type; both read values
 * through the same get dispatch. createClientSummary and createClientLocation turn the raw
 * property strings into summary and location values, substituting defaults where a property is
 * missing.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.details.SessionDetails;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A concrete implementation of Session Details.
 *
 */
@Immutable
public final class SessionDetailsImpl implements SessionDetails {

    // -------------------------------------------------------------------------
    /**
     * EMPTY_DETAILS constant.
     */
    public static final SessionDetails EMPTY_DETAILS =
            new None("NONE");

    /**
     * NO_SESSION constant.
     */
    public static final SessionDetails NO_SESSION =
            new None("NO_SESSION");

    /**
     * Shared set holding every DetailType, so the one-argument factory builds all four details.
     */
    private static final Set<DetailType> ALL_DETAIL_TYPES =
            Collections.unmodifiableSet(EnumSet.allOf(DetailType.class));

    // -------------------------------------------------------------------------
    /**
     * Factory method to instantiate details.
     *
     * @param sessionProperties
     *
     * @return SessionDetails
     */
    public static SessionDetails createSessionDetails(
            Map<String, String> sessionProperties) {
        return createSessionDetails(sessionProperties, ALL_DETAIL_TYPES);
    }

    /**
     * Factory method to instantiate details.
     *
     * @param sessionProperties
     * @param requestedDetails
     * @return SessionDetails
     */
    public static SessionDetails createSessionDetails(Map<String, String> sessionProperties,
                                               Set<DetailType> requestedDetails) {
        // EnumMap iterates in the enum's declaration order, so availableDetails and toString list
        // types in that order whatever the insertion order.
        final Map<DetailType, Object> details = new EnumMap<DetailType, Object>(DetailType.class);
        if (requestedDetails.contains(DetailType.SERVER_NAME)) {
            // EnumMap accepts null values, so a missing "$ServerName" property still records
            // SERVER_NAME as available, with getServerName returning null; the same holds for
            // "$Connector" below.
            details.put(DetailType.SERVER_NAME, sessionProperties.get("$ServerName"));
        }
        if (requestedDetails.contains(DetailType.CONNECTOR_NAME)) {
            details.put(DetailType.CONNECTOR_NAME, sessionProperties.get("$Connector"));
        }
        if (requestedDetails.contains(DetailType.SUMMARY)) {
            details.put(DetailType.SUMMARY, createClientSummary(sessionProperties));
        }
        if (requestedDetails.contains(DetailType.LOCATION)) {
            details.put(DetailType.LOCATION, createClientLocation(sessionProperties));
        }
        // The map is only empty here when requestedDetails holds none of the four types, for
        // example an empty set, and the shared EMPTY_DETAILS is then returned.
        if (details.isEmpty()) {
            return EMPTY_DETAILS;
        }

        return new SessionDetailsImpl(details);
    }

    /**
     * Filter the contents of a session details object based on the provided set.
     *
     * @param original
     * @param requestedDetails
     *
     * @return SessionDetails
     */
    public static SessionDetails filterSessionDetails(SessionDetails original,
                                               Set<DetailType> requestedDetails) {
        // When every type the original offers was requested, the original is returned as it is.
        // For example, an original with {SUMMARY, LOCATION} filtered by {SUMMARY, LOCATION,
        // SERVER_NAME} comes back unchanged, as does either None instance, whose available set is
        // empty.
        if (requestedDetails.containsAll(original.availableDetails())) {
            return original;
        }
        final Map<DetailType, Object> details = new EnumMap<DetailType, Object>(DetailType.class);
        for (DetailType type : requestedDetails) {
            final Object detail = get(type, original);
            // A requested type whose value in the original is null is dropped, so a type stored
            // with a null value does not survive filtering.
            if (detail != null) {
                details.put(type, detail);
            }
        }
        // For example, requesting {SERVER_NAME} from an original that holds only SUMMARY leaves
        // the map empty and yields EMPTY_DETAILS.
        if (details.isEmpty()) {
            return EMPTY_DETAILS;
        }

        return new SessionDetailsImpl(details);
    }

    // -------------------------------------------------------------------------
    private final Map<DetailType, Object> details;

    // -------------------------------------------------------------------------
    /**
     * Package private constructor for serialiser.
     * <p>
     * Use the static factory above to create instances.
     *
     * @param details
     */
    SessionDetailsImpl(Map<DetailType, Object> details) {
        // The wrapper is a view over the caller's map, not a copy, so the map passed in must not
        // be changed afterwards; the factories and the serialiser pass freshly built maps.
        this.details = Collections.unmodifiableMap(details);
    }

    // -------------------------------------------------------------------------
    @Override
    public Set<DetailType> availableDetails() {
        // The key set comes from the unmodifiable view, so callers cannot remove types through it.
        return details.keySet();
    }

    @Override
    public ClientSummary getSummary() {
        // The cast depends on a ClientSummary being stored under SUMMARY; the result is null when
        // SUMMARY is absent.
        return (ClientSummary) details.get(DetailType.SUMMARY);
    }

    @Override
    public ClientLocation getLocation() {
        return (ClientLocation) details.get(DetailType.LOCATION);
    }

    @Override
    public String getConnectorName() {
        return (String) details.get(DetailType.CONNECTOR_NAME);
    }

    @Override
    public String getServerName() {
        return (String) details.get(DetailType.SERVER_NAME);
    }

    @Override
    public int hashCode() {
        // Both hashCode and equals go to the map, so equal instances hash alike.
        return details.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            // Because the classes are compared exactly, a SessionDetailsImpl with no details is
            // never equal to EMPTY_DETAILS or NO_SESSION.
            return false;
        }

        final SessionDetailsImpl other = (SessionDetailsImpl) o;
        return details.equals(other.details);
    }

    @Override
    public String toString() {
        return details.toString();
    }

    // -------------------------------------------------------------------------
    @Immutable
    private static final class None implements SessionDetails {

        /**
         * Used only as the toString text, which tells "NONE" and "NO_SESSION" apart.
         */
        private final String theReason;


        None(String reason) {
            theReason = reason;
        }


        @Override
        public Set<DetailType> availableDetails() {
            // With no types, filterSessionDetails hands a None back unchanged, and changedTypes
            // returns an empty set when a None is its first argument.
            return Collections.emptySet();
        }
        @Override
        public ClientSummary getSummary() {
            return null;
        }
        @Override
        public ClientLocation getLocation() {
            return null;
        }
        @Override
        public String getConnectorName() {
            return null;
        }
        @Override
        public String getServerName() {
            return null;
        }
        @Override
        public String toString() {
            return theReason;
        }
    }

    // -------------------------------------------------------------------------
    private static Object get(DetailType type, SessionDetails details) {
        // Maps each type to its getter, so details can be read generically from any SessionDetails
        // implementation; a constant not handled below throws.
        switch (type) {
            case CONNECTOR_NAME:
                return details.getConnectorName();
            case LOCATION:
                return details.getLocation();
            case SERVER_NAME:
                return details.getServerName();
            case SUMMARY:
                return details.getSummary();

            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    /**
     * A set of changed types given two session details objects.
     *
     * @param d1
     * @param d2
     *
     * @return a set of changed detail types. Will be empty if there are no changes.
     */
    public static Set<SessionDetails.DetailType> changedTypes(SessionDetails d1, SessionDetails d2) {
        final EnumSet<SessionDetails.DetailType> result = EnumSet.noneOf(SessionDetails.DetailType.class);
        // Only types available in d1 are checked, so a type present only in d2 is not reported: d1
        // {SUMMARY} against d2 {SUMMARY, LOCATION} with equal summaries gives an empty set.
        // Objects.equals treats two nulls as equal.
        for (SessionDetails.DetailType t : d1.availableDetails()) {
            if (!Objects.equals(get(t, d1), get(t, d2))) {
                result.add(t);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    /**
     * Maps key/value pairs to ClientSummary.
     *
     * @param properties
     *
     * @return the ClientSummary instance.
     */
    public static ClientSummary createClientSummary(Map<String, String> properties) {
        // A missing principal becomes an empty string, never null.
        String principal = properties.get("$Principal");
        if (principal == null) {
            principal = "";
        }

        ClientSummary.ClientType clientType;
        try {
            // valueOf throws NullPointerException when "$ClientType" is missing and
            // IllegalArgumentException when the text does not exactly match a constant name, case
            // included; both cases fall back to OTHER, and the transport type below is handled the
            // same way.
            clientType = ClientSummary.ClientType.valueOf(properties.get("$ClientType"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // Missing or unknown client type.
            clientType = ClientSummary.ClientType.OTHER;
        }

        ClientSummary.TransportType transportType;
        try {
            transportType = ClientSummary.TransportType.valueOf(properties.get("$Transport"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // Missing or unknown transport type.
            transportType = ClientSummary.TransportType.OTHER;
        }

        return new ClientSummaryImpl(principal, clientType, transportType);
    }

    /**
     * Maps key/value pairs to {@link ClientLocation}.
     *
     * @param properties
     *
     * @return the {@link ClientLocation} instance.
     */
    public static ClientLocation createClientLocation(Map<String, String> properties) {
        String address = properties.get("$ClientIP");
        if (address == null) {
            address = "";
        }
        String country = properties.get("$Country");
        if (country == null) {
            country = "";
        }
        String language = properties.get("$Language");
        if (language == null) {
            language = "";
        }

        // NaN marks an absent coordinate. A value that is present but not numeric makes parseFloat
        // throw NumberFormatException, which is not caught here.
        float latitude = Float.NaN;
        String latitudeString = properties.get("$Latitude");
        if (latitudeString != null) {
            latitude = Float.parseFloat(latitudeString);
        }
        float longitude = Float.NaN;
        String longitudeString = properties.get("$Longitude");
        if (longitudeString != null) {
            longitude = Float.parseFloat(longitudeString);
        }

        // The same address string fills all three address arguments, and the address type is
        // always UNKNOWN.
        return new ClientLocationImpl(
            address,
            address,
            address,
            ClientLocation.AddressType.UNKNOWN,
            new ClientLocationImpl.CountryDetailsImpl(country, language),
            new ClientLocationImpl.CoordinatesImpl(latitude, longitude));
    }

    // -------------------------------------------------------------------------
}
