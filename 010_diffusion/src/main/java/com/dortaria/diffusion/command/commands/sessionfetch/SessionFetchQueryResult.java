package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;

import net.jcip.annotations.Immutable;

/**
 * The result of a {@link SessionFetchQuery}: the details of the selected
 * sessions and the total number selected, or the errors that prevented the
 * query.
 *
 */
@Immutable
public final class SessionFetchQueryResult {

    /**
     * A result that selects no sessions.
     */
    public static final SessionFetchQueryResult EMPTY_SESSION_FETCH_RESULT =
        new SessionFetchQueryResult(Collections.emptyList(), 0);

    private final List<SessionInfo> theSessions;
    private final int theTotalSelected;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor for a successful result.
     *
     * @param sessions the details of the sessions returned
     * @param totalSelected the number of sessions selected, which may be
     *        more than the number returned
     */
    public SessionFetchQueryResult(List<SessionInfo> sessions, int totalSelected) {
        theSessions = sessions;
        theTotalSelected = totalSelected;
        theErrors = Collections.emptyList();
    }

    /**
     * Constructor for a failed result.
     *
     * @param errors the errors
     */
    public SessionFetchQueryResult(List<ErrorReport> errors) {
        theSessions = Collections.emptyList();
        theTotalSelected = 0;
        theErrors = errors;
    }

    /**
     * @return the details of the sessions returned
     */
    public List<SessionInfo> sessions() {
        return theSessions;
    }

    /**
     * @return the number of sessions selected
     */
    public int totalSelected() {
        return theTotalSelected;
    }

    /**
     * @return the errors, empty for a successful result
     */
    public List<ErrorReport> errors() {
        return theErrors;
    }

    /**
     * @return true if the query failed
     */
    public boolean hasErrors() {
        return !theErrors.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessions, theTotalSelected, theErrors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionFetchQueryResult)) {
            return false;
        }
        final SessionFetchQueryResult other = (SessionFetchQueryResult) obj;
        return theTotalSelected == other.theTotalSelected &&
            theSessions.equals(other.theSessions) &&
            theErrors.equals(other.theErrors);
    }

    @Override
    public String toString() {
        return "SessionFetchQueryResult [Sessions=" + theSessions +
            ", TotalSelected=" + theTotalSelected + ", Errors=" + theErrors + "]";
    }

    /**
     * The details of one session: its start time, if requested, and its
     * properties.
     */
    @Immutable
    public static final class SessionInfo {

        private final Long theStartTime;
        private final Map<String, String> theProperties;

        /**
         * Constructor.
         *
         * @param startTime the session start time, or null
         * @param properties the session properties
         */
        public SessionInfo(Long startTime, Map<String, String> properties) {
            theStartTime = startTime;
            theProperties = properties;
        }

        /**
         * @return the session start time, or null if not known
         */
        public Long getStartTime() {
            return theStartTime;
        }

        /**
         * @return the session properties
         */
        public Map<String, String> getProperties() {
            return theProperties;
        }

        @Override
        public int hashCode() {
            return Objects.hash(theStartTime, theProperties);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SessionInfo)) {
                return false;
            }
            final SessionInfo other = (SessionInfo) obj;
            return Objects.equals(theStartTime, other.theStartTime) &&
                theProperties.equals(other.theProperties);
        }

        @Override
        public String toString() {
            return "SessionInfo [StartTime=" + theStartTime + ", Properties=" + theProperties + "]";
        }
    }

    /**
     * Merges the results of a query from several servers. The results are
     * merged in session start time order and limited as the query asks.
     */
    public static final class Merger implements BinaryOperator<SessionFetchQueryResult> {

        private static final Comparator<SessionInfo> START_TIME_ORDER =
            Comparator.comparing(SessionInfo::getStartTime, Comparator.nullsFirst(Comparator.naturalOrder()));

        private final SessionFetchQuery theQuery;

        /**
         * Constructor.
         *
         * @param query the query whose results are merged
         */
        public Merger(SessionFetchQuery query) {
            theQuery = query;
        }

        /**
         * Merge two successful results.
         */
        @Override
        public SessionFetchQueryResult apply(
            SessionFetchQueryResult first,
            SessionFetchQueryResult second) {

            final List<SessionInfo> sessions =
                new ArrayList<>(first.sessions().size() + second.sessions().size());
            sessions.addAll(first.sessions());
            sessions.addAll(second.sessions());
            sessions.sort(START_TIME_ORDER);
            return theQuery.constrainedResult(
                sessions,
                first.totalSelected() + second.totalSelected());
        }

        /**
         * Merge the result of the other servers with the local result to give
         * the result of the query. Start times are removed unless the query
         * asks for them.
         *
         * @param clusterResult the merged result of the other servers
         * @param localResult the local result
         * @return the result of the query
         */
        public SessionFetchQueryResult finalise(
            SessionFetchQueryResult clusterResult,
            SessionFetchQueryResult localResult) {

            final SessionFetchQueryResult merged = apply(clusterResult, localResult);
            if (theQuery.requiresStartTime()) {
                return merged;
            }
            final List<SessionInfo> sessions = new ArrayList<>(merged.sessions().size());
            for (SessionInfo session : merged.sessions()) {
                sessions.add(new SessionInfo(null, session.getProperties()));
            }
            return new SessionFetchQueryResult(sessions, merged.totalSelected());
        }
    }
}
