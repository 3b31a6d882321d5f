package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The result of a metrics request: the metric sample collections of each
 * server, by server name.
 */
@Immutable
public final class MetricsResultImpl {

    private final Map<String, MetricSampleCollectionList> theSamplesByServer;

    /**
     * Constructor.
     *
     * @param samplesByServer the collections by server name, copied
     */
    public MetricsResultImpl(Map<String, MetricSampleCollectionList> samplesByServer) {
        theSamplesByServer = Collections.unmodifiableMap(new HashMap<>(samplesByServer));
    }

    /**
     * @return the names of the servers with metrics in the result
     */
    public Set<String> getServerNames() {
        return theSamplesByServer.keySet();
    }

    /**
     * @return the collections by server name
     */
    public Map<String, MetricSampleCollectionList> samplesByServer() {
        return theSamplesByServer;
    }

    @Override
    public boolean equals(Object o) {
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
