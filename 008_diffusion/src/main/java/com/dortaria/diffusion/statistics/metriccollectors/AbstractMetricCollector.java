/*
 * Base for metric collectors that validates and stores the name, Prometheus export flag and group
 * limit, and supplies hashing, field comparison, text and journal context over them. Subclasses
 * extend hashCode, call equalFields from their own equals, and add their entries to the map this
 * class builds.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A base class for metric collectors that holds the common metric properties.
 *
 */
@Immutable
public abstract class AbstractMetricCollector implements Metrics.MetricCollector, Journable {
    private final String name;
    private final boolean exportToPrometheus;
    private final int maximumGroups;

    protected AbstractMetricCollector(String name, boolean exportToPrometheus, int maximumGroups) {
        // An empty name is rejected here; a null name fails on length() with NullPointerException.
        if (name.length() == 0) {
            throw new IllegalArgumentException("name cannot be empty");
        }
        // maximumGroups must be at least 1; zero or a negative value throws.
        if (maximumGroups < 1) {
            throw new IllegalArgumentException("maximumGroups must be positive: " + maximumGroups);
        }
        this.name = name;
        this.exportToPrometheus = exportToPrometheus;
        this.maximumGroups = maximumGroups;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean exportsToPrometheus() {
        return exportToPrometheus;
    }

    @Override
    public final int maximumGroups() {
        return maximumGroups;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + maximumGroups;
        result = 31 * result + Boolean.hashCode(exportToPrometheus);
        return result;
    }

    /**
     * Compares only the three base fields. Subclasses combine it with their own fields, since this
     * class does not override equals.
     */
    protected final boolean equalFields(AbstractMetricCollector o) {
        return name.equals(o.name) && maximumGroups == o.maximumGroups && exportToPrometheus == o.exportToPrometheus;
    }

    @Override
    public String toString() {
        return "name=\"" + name + "\", exportToPrometheus=" + exportToPrometheus + " maximumGroups=" + maximumGroups;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A new map is built on each call, so subclasses can put further entries. LinkedHashMap
        // keeps the base keys first in iteration order.
        Map<String, Object> context = new LinkedHashMap<>(8);
        context.put("name", name);
        context.put("prometheus", exportToPrometheus);
        context.put("maximumGroups", maximumGroups);
        return context;
    }
}
