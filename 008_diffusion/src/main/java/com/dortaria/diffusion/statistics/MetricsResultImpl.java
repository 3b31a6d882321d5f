/*
 * Wraps a copied map from server name to that server's sample collections. It answers lookups by
 * server name, returning an empty list for a server that is not in the map, and bases equality on
 * the map.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The result of a metrics request: the metric sample collections of each
 * server, by server name.
 */
@Immutable
public final class MetricsResultImpl implements Metrics.MetricsResult {

    private final Map<String, MetricSampleCollectionList> theSamplesByServer;

    /**
     * Constructor.
     *
     * @param samplesByServer the collections by server name, copied
     */
    public MetricsResultImpl(Map<String, MetricSampleCollectionList> samplesByServer) {
        // The map is copied and then wrapped, so callers can neither change it nor see their own
        // later changes. The lists themselves are shared, not copied.
        theSamplesByServer = Collections.unmodifiableMap(new HashMap<>(samplesByServer));
    }

    @Override
    public Set<String> getServerNames() {
        // The key set comes from an unmodifiable map, so it cannot be used to remove servers.
        return theSamplesByServer.keySet();
    }

    @Override
    public List<Metrics.MetricSampleCollection> getMetrics(String serverName) {
        final List<Metrics.MetricSampleCollection> samples = theSamplesByServer.get(serverName);
        // A server name that is not in the map, including null, gives an empty list instead of
        // null.
        return samples == null ? Collections.emptyList() : samples;
    }

    /**
     * @return the collections by server name
     */
    public Map<String, MetricSampleCollectionList> samplesByServer() {
        return theSamplesByServer;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality compares each server's list element by element, through
        // AbstractList.equals.
        return this == o ||
            o instanceof MetricsResultImpl && theSamplesByServer.equals(((MetricsResultImpl) o).theSamplesByServer);
    }

    @Override
    public int hashCode() {
        return theSamplesByServer.hashCode();
    }

    @Override
    public String toString() {
        return "MetricsResult" + theSamplesByServer;
    }
}
