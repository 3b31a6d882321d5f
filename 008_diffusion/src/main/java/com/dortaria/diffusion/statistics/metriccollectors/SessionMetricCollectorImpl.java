package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics.SessionMetricCollector;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link SessionMetricCollector}.
 *
 */
@Immutable
public final class SessionMetricCollectorImpl extends AbstractMetricCollector
    implements SessionMetricCollector {

    private final String sessionFilter;
    private final List<String> groupByProperties;
    private final boolean removeMetricsWithNoMatches;

    /**
     * Constructor.
     *
     * @param name the metric collector name
     * @param exportToPrometheus true if the metric should by exported to
     *        prometheus, false otherwise.
     * @param maximumGroups the maximum number of groups; must be positive
     * @param removeMetricsWithNoMatches if true, the metrics for a group will be removed if there
     *        are no matching sessions remaining
     * @param sessionFilter the session filter to restrict the sessions for
     *        which this metric applies to
     * @param groupByProperties the properties by which session metrics will be
     *        grouped
     */
    public SessionMetricCollectorImpl(
        String name,
        boolean exportToPrometheus,
        @SuppressWarnings("InconsistentOverloads") int maximumGroups,
        boolean removeMetricsWithNoMatches,
        String sessionFilter,
        List<String> groupByProperties) {

        // The superclass validates name and maximumGroups before any field here is set, throwing
        // IllegalArgumentException on failure.
        super(name, exportToPrometheus, maximumGroups);

        this.removeMetricsWithNoMatches = removeMetricsWithNoMatches;
        this.sessionFilter = sessionFilter;
        // The list is wrapped, not copied. Later changes to the caller's list show through, and a
        // null list throws NullPointerException.
        this.groupByProperties = Collections.unmodifiableList(groupByProperties);
    }

    @Override
    public boolean removesMetricsWithNoMatches() {
        return removeMetricsWithNoMatches;
    }

    @Override
    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public List<String> getGroupByProperties() {
        return groupByProperties;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Boolean.hashCode(removeMetricsWithNoMatches);
        // sessionFilter is not checked in the constructor, but hashCode and equals dereference it,
        // so it must be non-null.
        result = result * 31 + sessionFilter.hashCode();
        result = result * 31 + groupByProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so this check only matches instances of this exact class.
        if (!(o instanceof SessionMetricCollectorImpl)) {
            return false;
        }
        final SessionMetricCollectorImpl other = (SessionMetricCollectorImpl) o;
        return super.equalFields(other) &&
            sessionFilter.equals(other.sessionFilter) &&
            groupByProperties.equals(other.groupByProperties) &&
            removeMetricsWithNoMatches == other.removeMetricsWithNoMatches;
    }

    @Override
    public String toString() {
        return super.toString() +
            ", removeMetricsWithNoMatches=" + removeMetricsWithNoMatches +
            ", sessionFilter=" + sessionFilter +
            ", groupByProperties=" + groupByProperties;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The superclass builds a new map on each call, so adding to it here does not affect other
        // callers.
        Map<String, Object> context = super.getJournableContext();
        context.put("type", "session");
        context.put("filter", sessionFilter);
        context.put("groupByProperties", groupByProperties);
        context.put("removeMetricsWithNoMatches", removeMetricsWithNoMatches);
        return context;
    }
}
