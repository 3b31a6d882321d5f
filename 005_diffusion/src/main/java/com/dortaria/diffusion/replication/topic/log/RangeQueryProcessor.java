/*
 * Runs a time-series range query for one topic path against the partition log in a Hazelcast map
 * entry, and is marked ReadOnly because it only reads that entry. The path and the query travel
 * with the processor. The query field is transient, so it depends on
 * RangeQueryProcessorSerialiser, which writes both fields through the package-private getters.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A processor for a range query on Hazelcast.
 */
@Immutable
public final class RangeQueryProcessor
        implements EntryProcessor<Integer, PartitionLog, RangeQueryResult>, ReadOnly {

    private static final long serialVersionUID = 1614186893454873371L;

    private final String path;
    private transient final RangeQueryParameters query;

    /**
     * Constructor.
     * @param path the path of the topic
     * @param query the query parameters
     */
    public RangeQueryProcessor(String path, RangeQueryParameters query) {
        this.path = path;
        this.query = query;
    }

    @Override
    public RangeQueryResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog partitionLog = entry.getValue();

        // A partition with no log yet yields null rather than an empty result, so callers of
        // rangeQuery must handle a null completion.
        if (partitionLog == null) {
            return null;
        }

        return partitionLog.rangeQuery(path, query);
    }

    String getPath() {
        return path;
    }

    RangeQueryParameters getQuery() {
        return query;
    }

    /**
     * Hash and equality cover both path and query, so two processors for the same query compare
     * equal.
     */
    @Override
    public int hashCode() {
        return 31 * path.hashCode() + query.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RangeQueryProcessor other = (RangeQueryProcessor) o;
        return path.equals(other.path) && query.equals(other.query);
    }

    @Override
    public String toString() {
        return "RangeQueryProcessor[" + path + ", " + query + "]";
    }
}
