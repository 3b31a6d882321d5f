/*
 * Gathers session metric collector settings through chained setters and builds collectors from
 * them. The name and session filter are given to each create call, and the settings stay in place,
 * so one builder can make several collectors. Until they are set, maximumGroups is
 * Integer.MAX_VALUE, both flags are false and the property list is empty.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of session metric collectors.
 */
@NotThreadSafe
public final class SessionMetricCollectorBuilder implements Metrics.SessionMetricCollector.Builder {

    private boolean exportToPrometheus;
    private int maximumGroups = Integer.MAX_VALUE;
    private boolean removeMetricsWithNoMatches;
    private List<String> groupByProperties = Collections.emptyList();

    @Override
    public SessionMetricCollectorBuilder exportToPrometheus(boolean export) {
        exportToPrometheus = export;
        return this;
    }

    @Override
    public SessionMetricCollectorBuilder maximumGroups(int limit) {
        maximumGroups = limit;
        return this;
    }

    @Override
    public SessionMetricCollectorBuilder removeMetricsWithNoMatches(boolean remove) {
        removeMetricsWithNoMatches = remove;
        return this;
    }

    @Override
    public SessionMetricCollectorBuilder groupByProperties(List<String> propertyNames) {
        // Copied, so later changes to the caller's list do not reach the builder.
        groupByProperties = new ArrayList<>(propertyNames);
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector create(String name, String sessionFilter) {
        // Copied again, so each collector keeps its own list whatever later groupByProperties
        // calls do.
        return new SessionMetricCollectorImpl(
            name, exportToPrometheus, maximumGroups, removeMetricsWithNoMatches, sessionFilter,
            new ArrayList<>(groupByProperties));
    }
}
