/*
 * Holds, for one server, a list of entities each paired with metric names, plus a parallel list of
 * long arrays holding their values, and turns them into a nested map or readable text. Entity i's
 * values sit at values index i, and value j in that array belongs to metric name j. Both lists
 * must therefore line up in length, as must each name list with its array.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.Immutable;

/**
 * A class to represent metric samples for a single server.
 *
 */
@Immutable
public final class ServerMetrics {
    private static final Collector<CharSequence, ?, String> JOINING = Collectors
        .joining(", ", "[", "]");
    /**
     * Each pair is an entity class name followed by that entity's metric names.
     */
    private final List<Pair<String, List<String>>> entities;
    private final List<long[]> values;

    /**
     * Create a metric samples for a server.
     *
     * @param entities the entities
     * @param values the parallel values list for each of the entities
     */
    public ServerMetrics(List<Pair<String, List<String>>> entities, List<long[]> values) {
        this.entities = entities;
        this.values = values;
    }

    List<Pair<String, List<String>>> getEntities() {
        return entities;
    }

    List<long[]> getValues() {
        return values;
    }
    /**
     * @return a map representation of the samples.
     */
    public Map<String, Map<String, Long>> asMap() {
        // Example: entity ("Topics", ["count", "bytes"]) with values [3, 10] gives {"Topics":
        // {"count": 3, "bytes": 10}}. Collectors.toMap throws IllegalStateException if two
        // entities share a name or one entity repeats a metric name.
        return IntStream.range(0, entities.size())
            .mapToObj(i -> Pair.of(entities.get(i), i))
            .collect(Collectors.toMap(
                p -> p.getFirst().getFirst(),
                p -> {
                    List<String> metricNames = p.getFirst().getSecond();
                    long[] vs = values.get(p.getSecond());
                    return IntStream.range(0, metricNames.size()).boxed()
                        .collect(Collectors.toMap(
                            metricNames::get,
                            x -> vs[x]));

                }));
    }

    @Override
    public int hashCode() {
        // deepHashCode is needed because long[] hashes by identity. It hashes array contents
        // instead, so equal values give equal hashes, matching equals.
        return entities.hashCode() + 31 * Arrays.deepHashCode(values.toArray());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ServerMetrics)) {
            return false;
        }

        ServerMetrics other = (ServerMetrics) o;
        return entities.equals(other.entities) && Arrays.deepEquals(values.toArray(), other.values.toArray());
    }

    @Override
    public String toString() {
        // Example: the same entity prints as [Topics[count=3, bytes=10]].
        return IntStream.range(0, entities.size())
            .mapToObj(i -> {
                Pair<String, List<String>> entity = entities.get(i);
                String entityClassName = entity.getFirst();
                List<String> metricNames = entity.getSecond();
                long[] vs = values.get(i);
                return entityClassName + IntStream.range(0, metricNames.size())
                    .mapToObj(j -> metricNames.get(j) + "=" + vs[j])
                    .collect(JOINING);
            })
            .collect(JOINING);
    }

}
