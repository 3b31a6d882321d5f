package com.dortaria.diffusion.command.commands.sessionfetch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request object for querying session details.
 *
 */
@Immutable
public final class SessionFetchQuery {

    /**
     * Default value for the from instant.
     */
    public static final Instant DEFAULT_FROM = Instant.MIN;

    /**
     * Default value for the to instant.
     */
    public static final Instant DEFAULT_TO = Instant.MAX;

    private final String theFilter;
    private final Set<String> theRequestedProperties;
    private final Instant theFromInstant;
    private final Instant theToInstant;
    private final int theLimit;
    private final int theMaximumResultSize;
    private final boolean thisRequiresStartTime;

    /**
     * Constructor.
     *
     * @param filter the filter expression
     * @param requestedProperties property keys whose values should be returned
     * @param from the from instant
     * @param to the to instant
     * @param limit the query return limit
     * @param maximumResultSize the maximum return size
     * @param requiresStartTime whether this query results in the provision of
     * initial session start times
     */
    public SessionFetchQuery(
        String filter,
        Set<String> requestedProperties,
        Instant from,
        Instant to,
        int limit,
        int maximumResultSize,
        boolean requiresStartTime) {

        theFilter = filter;
        theRequestedProperties = requestedProperties;
        theFromInstant = from;
        theToInstant = to;
        theLimit = limit;
        theMaximumResultSize = maximumResultSize;
        thisRequiresStartTime = requiresStartTime;
    }

    /**
     * Return the filter expression.
     *
     * @return The filter expression.
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * Return the keys whose values should be returned.
     *
     * @return a set of propery keys
     */
    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    /**
     * Return the from instant.
     *
     * @return The from instant.
     */
    public Instant getFrom() {
        return theFromInstant;
    }

    /**
     * Return the to instant.
     *
     * @return The to instant.
     */
    public Instant getTo() {
        return theToInstant;
    }

    /**
     * Return the query return limit (if positive, the first N items; if
     * negative, the last N items).
     *
     * @return The return limit.
     */
    public int getLimit() {
        return theLimit;
    }

    /**
     * Return the maximum result size.
     *
     * @return The maximum result size.
     */
    public int getMaximumResultSize() {
        return theMaximumResultSize;
    }

    /**
     * Return whether this query requires initial session start times.
     *
     * @return true if start times are required, false otherwise.
     */
    public boolean requiresStartTime() {
        return thisRequiresStartTime;
    }

    /**
     * Return a query with the same parameters but with the requires start time
     * flag set. If this query already has that flag set this query is returned.
     *
     * @return a query with the start time flag set.
     */
    public SessionFetchQuery withStartTime() {
        // Instances are not modified after construction, so returning this is enough when the flag
        // is already set. Callers may receive the same object back.
        if (thisRequiresStartTime) {
            return this;
        } else {
            return new SessionFetchQuery(
                theFilter,
                theRequestedProperties,
                theFromInstant,
                theToInstant,
                theLimit,
                theMaximumResultSize,
                true);
        }
    }

    /**
     * Apply the constraints on and return the limited result of a query
     * session results.
     *
     * @param sessions the raw query results
     * @param totalSelected the total selected
     * @return The constrained result
     */
    public SessionFetchQueryResult constrainedResult(
        List<SessionFetchQueryResult.SessionInfo> sessions,
        int totalSelected) {

        // Slices the raw results by the signed limit. totalSelected is always passed through
        // unchanged, so callers still learn how many sessions matched.
        final int size = sessions.size();
        // A zero limit returns no sessions, but the result still reports the full selected count.
        if (theLimit == 0) {
            return new SessionFetchQueryResult(Collections.emptyList(),
                totalSelected);
        }

        // This is the magnitude of the limit, so 5 and -5 both give 5.
        final int number = (theLimit > 0) ? theLimit : -theLimit;
        // When everything fits, the given list is returned as is. For example, 3 sessions with
        // limit -5 return all 3.
        if (size <= number) {
            return new SessionFetchQueryResult(sessions, totalSelected);
        }

        // A positive limit keeps the head: 10 sessions with limit 3 keep indexes 0 to 2. A
        // negative limit keeps the tail: limit -3 gives subList(7, 10), so indexes 7 to 9. Copying
        // into an ArrayList stops the result from being a view over the caller's list.
        if (theLimit > 0) {
            return new SessionFetchQueryResult(
                new ArrayList<SessionFetchQueryResult.SessionInfo>(
                    sessions.subList(0, number)),
                totalSelected);
        } else {
            return new SessionFetchQueryResult(
                new ArrayList<SessionFetchQueryResult.SessionInfo>(
                    sessions.subList(size - number, size)), totalSelected);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theFilter,
            theRequestedProperties,
            theFromInstant,
            theToInstant,
            theLimit,
            theMaximumResultSize,
            thisRequiresStartTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SessionFetchQuery)) {
            return false;
        }

        final SessionFetchQuery other = (SessionFetchQuery) obj;
        // Filter and instants are compared with equals, so they must be non-null. Requested
        // properties may be null.
        return theFilter.equals(other.theFilter)
            && Objects.equals(theRequestedProperties,
                other.theRequestedProperties)
            && theFromInstant.equals(other.theFromInstant)
            && theToInstant.equals(other.theToInstant)
            && theLimit == other.theLimit
            && theMaximumResultSize == other.theMaximumResultSize
            && thisRequiresStartTime == other.thisRequiresStartTime;
    }

    @Override
    public String toString() {
        // 200 is only the initial buffer capacity; longer text still fits.
        final StringBuilder sb = new StringBuilder(200);
        sb
            .append("SessionFetchQuery [Filter=")
            .append(theFilter)
            .append(", Requested properties=")
            .append(theRequestedProperties)
            .append(", From=")
            .append(theFromInstant)
            .append(", To=")
            .append(theToInstant)
            .append(", Limit=")
            .append(theLimit)
            .append(", Max result size=")
            .append(theMaximumResultSize)
            .append(", Requires start time=")
            .append(thisRequiresStartTime)
            .append(']');
        return sb.toString();
    }
}
