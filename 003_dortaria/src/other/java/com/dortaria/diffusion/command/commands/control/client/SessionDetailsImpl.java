package com.dortaria.diffusion.command.commands.control.client;

import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;
import static java.util.EnumSet.allOf;

import com.dortaria.diffusion.client.details.ClientLocation;
import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.details.SessionDetails;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionDetails}.
 *
 * <p>
 * Note that the implementation consists of a map of detail object (e.g.
 * {@link ClientSummary}, {@link ClientLocation}, or {@link String}) keyed by
 * the {@link DetailType}. The detail type key matches the actual type being
 * cast to.
 */
@Immutable
public final class SessionDetailsImpl implements SessionDetails {

    /**
     * Instance representing missing details.
     */
    public static final SessionDetails NONE = new None();

    /**
     * Shared set of every detail type, used when the caller asks for no filtering.
     */
    private static final Set<DetailType> ALL_DETAIL_TYPES = unmodifiableSet(allOf(DetailType.class));

    /**
     * Creates detail instance from details provided by the supplied source.
     *
     * @param sessionDetailsSource
     *            the source of the details to include.
     * @return A complete detail instance.
     */
    public static SessionDetails createSessionDetails(SessionDetailsSource sessionDetailsSource) {
        return createSessionDetails(sessionDetailsSource, ALL_DETAIL_TYPES);
    }

    /**
     * Creates detail instance from details provided by the supplied source
     * limited to those specified by the requested details parameter.
     *
     * @param sessionDetailsSource
     *            the source of the details to include.
     * @param requestedDetails
     *            {@link Set} of the requested details to include.
     * @return A complete detail instance.
     */
    public static SessionDetails createSessionDetails(
        SessionDetailsSource sessionDetailsSource, Set<DetailType> requestedDetails) {
        // Null values from the source are left out, so availableDetails lists only types that hold
        // a value. Requested types that the switch does not handle are dropped.
        final EnumMap<DetailType, Object> details = new EnumMap<DetailType, Object>(DetailType.class);
        for (DetailType detailType : requestedDetails) {
            switch (detailType) {
                case SUMMARY:
                    final ClientSummary summary = sessionDetailsSource.getClientSummary();
                    if (summary != null) {
                        details.put(DetailType.SUMMARY, summary);
                    }
                    break;
                case LOCATION:
                    final ClientLocation location = sessionDetailsSource.getClientLocation();
                    if (location != null) {
                        details.put(DetailType.LOCATION, location);
                    }
                    break;
                case CONNECTOR_NAME:
                    final String connectorName = sessionDetailsSource.getConnectorName();
                    if (null != connectorName) {
                        details.put(DetailType.CONNECTOR_NAME, connectorName);
                    }
                    break;
                default:
                    // ignore
            }
        }
        // An empty result gives the shared NONE instance, which SessionDetailsSerialiser
        // recognises by identity and writes as a single 0 byte.
        if (details.isEmpty()) {
            return NONE;
        } else {
            return new SessionDetailsImpl(details);
        }
    }

    /**
     * Creates detail instance from details provided by the originating details
     * supplied limited to those specified by the requested details parameter.
     * <p>
     * If none of the detail types are excluded then the original details
     * instance is returned.
     *
     * @param originalDetails
     *            the originating details.
     * @param requestedDetails
     *            {@link Set} of the detail types to keep.
     * @return A complete detail instance.
     */
    public static SessionDetails filterSessionDetails(
        final SessionDetails originalDetails, Set<DetailType> requestedDetails) {
        // The requested set may hold more types than the original has. Only a request that would
        // remove something builds a new instance.
        if (requestedDetails.containsAll(originalDetails.availableDetails())) {
            // Fast case no filtering required
            return originalDetails;
        }

        // This adapter reads values back from the original. Types the original lacks return null
        // and so are not copied.
        final SessionDetailsSource sessionDetailsSource = new SessionDetailsSource() {

            @Override
            public ClientSummary getClientSummary() {
                return originalDetails.getSummary();
            }

            @Override
            public ClientLocation getClientLocation() {
                return originalDetails.getLocation();
            }

            @Override
            public String getConnectorName() {
                return originalDetails.getConnectorName();
            }
        };
        return createSessionDetails(sessionDetailsSource, requestedDetails);
    }

    private final Map<DetailType, Object> details;

    SessionDetailsImpl(Map<DetailType, Object> details) {
        super();
        // This is a read-only view, not a copy. The callers shown pass maps they do not keep.
        this.details = unmodifiableMap(details);
    }

    @Override
    public Set<DetailType> availableDetails() {
        return details.keySet();
    }

    @Override
    public ClientSummary getSummary() {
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
    public int hashCode() {
        // Equality and hash depend only on the map. None is a different class, so it never equals
        // a SessionDetailsImpl, even an empty one.
        return details.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }
        final SessionDetailsImpl other = (SessionDetailsImpl) o;
        return details.equals(other.details);
    }

    @Override
    public String toString() {
        return details.toString();
    }

    /**
     * Placeholder for missing details: it has no available types and every getter returns null.
     */
    @Immutable
    private static final class None implements SessionDetails {
        @Override
        public Set<DetailType> availableDetails() {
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
    }

    /**
     * Adds each type held by left whose value differs from right's, skipping types already found.
     * Left's value is dereferenced, so it must be non-null for each available type. A missing
     * right value compares as unequal. Any type other than LOCATION and CONNECTOR_NAME is compared
     * as the summary.
     */
    private static void changedInLeft(SessionDetails left, SessionDetails right,
        Set<DetailType> result) {
        for (DetailType t : left.availableDetails()) {
            if (result.contains(t)) {
                continue;
            }
            switch (t) {
                case LOCATION:
                    if (!left.getLocation().equals(right.getLocation())) {
                        result.add(t);
                    }
                    break;
                case CONNECTOR_NAME:
                    if (!left.getConnectorName().equals(right.getConnectorName())) {
                        result.add(t);
                    }
                    break;
                default:
                    // Summary type
                    if (!left.getSummary().equals(right.getSummary())) {
                        result.add(t);
                    }
                    break;
            }
        }
    }

    /**
     * Compares two {@link SessionDetails}, returns the set of types where they
     * differ.
     *
     * @param d1
     *            original details.
     * @param d2
     *            new details.
     * @return {@link Set} of {@link DetailType}s where they differ.
     */
    public static Set<DetailType> changedTypes(
        final SessionDetails d1, final SessionDetails d2) {
        // Both directions are needed so that a type held by only one side is found. For example,
        // if d1 has LOCATION and d2 has none, the first pass adds LOCATION. A type held only by d2
        // is found by the second pass.
        final EnumSet<DetailType> result = EnumSet.noneOf(DetailType.class);
        changedInLeft(d1, d2, result);
        changedInLeft(d2, d1, result);
        return result;
    }
}
