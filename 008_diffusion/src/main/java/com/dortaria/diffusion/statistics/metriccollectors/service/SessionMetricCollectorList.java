/*
 * Immutable-annotated value holder that wraps a list of session metric collectors as a command
 * service response. Equality, hashing and text form all delegate to that list.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Command service response class.
 *
 */
@Immutable
public final class SessionMetricCollectorList {
    /**
     * Holds the reference passed to the constructor, with no copy and no null check; a null list
     * makes hashCode, equals and toString throw NullPointerException.
     */
    private final List<Metrics.SessionMetricCollector> collectors;

    public SessionMetricCollectorList(List<Metrics.SessionMetricCollector> result) {
        collectors = result;
    }

    /**
     * Returns the same list reference that the constructor received.
     */
    public List<Metrics.SessionMetricCollector> getCollectors() {
        return collectors;
    }

    @Override
    public int hashCode() {
        return collectors.hashCode();
    }

    /**
     * The class is final, so the instanceof test gives symmetric equality; List.equals then needs
     * the same collectors in the same order.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SessionMetricCollectorList)) {
            return false;
        }

        final SessionMetricCollectorList other = (SessionMetricCollectorList) o;
        return this.collectors.equals(other.collectors);
    }

    @Override
    public String toString() {
        return collectors.toString();
    }
}
