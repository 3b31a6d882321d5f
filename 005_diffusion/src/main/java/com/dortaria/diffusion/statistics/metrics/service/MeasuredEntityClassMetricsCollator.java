/*
 * Builds MeasuredEntityClassMetrics for a named entity class from the DiffusionMetricRegistry and
 * caches one Supplier per class name. getAllMetrics runs under the registry's lock and then the
 * suppliers monitor, creating a class's supplier on first use through createResponder. The
 * listener callbacks drop the cached supplier for an entity's class whenever its metrics are added
 * or removed, so the next request rebuilds it. A built supplier keeps the metric names, grouping
 * and LongMetric objects fixed. Each call reads the current long values into a new result.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.LongValuesMap;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Collects and produces {@link MeasuredEntityClassMetrics} for a given
 * {@link MeasuredEntityClassMetricsCollator#metricRegistry}. The produced
 * {@link Supplier}s will be correctly reset on changes to the metric
 * registry.
 */
@ThreadSafe
public class MeasuredEntityClassMetricsCollator implements DiffusionMetricRegistry.Listener {

    private final DiffusionMetricRegistry metricRegistry;
    /**
     * Keyed by entity class name. Every read and write happens inside synchronized (suppliers).
     */
    @GuardedBy("suppliers")
    private final Map<String, Supplier<MeasuredEntityClassMetrics>> suppliers = new HashMap<>();

    /**
     * Constructor.
     *
     * @param metricRegistry the DiffusionMetricRegistry
     */
    public MeasuredEntityClassMetricsCollator(DiffusionMetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }


    @Override
    public void onLongMetricsAdded(
        MeasuredEntityName entity,
        Map<String, LongMetric> metrics,
        DiffusionMetricRegistry.RegistrationOptions registrationOptions) {

        synchronized (suppliers) {
            // Removing the entry defers the registry reads to the next getAllMetrics for that
            // class.
            suppliers.remove(entity.getEntityClass());
        }
    }

    @Override
    public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
        synchronized (suppliers) {
            suppliers.remove(entity.getEntityClass());
        }
    }


    /**
     * Creates and caches, or uses a cached {@link Supplier} of the
     * metrics for the {@code measuredEntityClassName}, which resolves
     * to {@link MeasuredEntityClassMetrics} instances representing the
     * latest state of all existing {@link MeasuredEntityName}.
     *
     * <p>The list of {@code metricNames} is immutable for the duration
     * between changes in the list of {@link MeasuredEntityName}s in the
     * registry.
     *
     * @param measuredEntityClassName the name of the measured entity class
     * @return The single metrics entry containing all metrics for each of
     * the registered measured entities in the class.
     */
    @SuppressWarnings("resource")
    public MeasuredEntityClassMetrics getAllMetrics(String measuredEntityClassName) {
        // The registry lock is taken before the suppliers monitor. Building the supplier and
        // reading values both happen while both locks are held.
        return metricRegistry.runWithLock(() -> {
            synchronized (suppliers) {
                return suppliers
                    .computeIfAbsent(measuredEntityClassName, this::createResponder)
                    .get();
            }
        });
    }

    /**
     * @return A supplier for the given {@code measuredEntityClass} to return a
     * fully populated {@link MeasuredEntityClassMetrics}.
     */
    private Supplier<MeasuredEntityClassMetrics> createResponder(String measuredEntityClassName) {

        // The first element is the class's sorted metric names. The second is the entity names
        // belonging to the class.
        final Pair<SortedSet<String>, Set<MeasuredEntityName>> metricNamesAndMeasuredEntityNames = metricRegistry
            .getMeasuredEntityNamesByClass(measuredEntityClassName);
        final Map<
            MeasuredEntityName,
            Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>
            > metrics = metricRegistry
            .getRegisteredMetrics();

        // Copied into a list so that positions match the value lists that metricsToList builds in
        // this order.
        final List<String> metricNames = new ArrayList<>(metricNamesAndMeasuredEntityNames.getFirst());
        // The shape is dimension labels → (dimension values → metrics in metricNames order). For
        // example, entities labelled [topic] with values [a] and [b] group under [topic] as keys
        // [a] and [b]. Duplicate value keys within a group make toMap throw IllegalStateException.
        final Map<
            List<String>,
            Map<List<String>, List<LongMetric>>
            > collect = metricNamesAndMeasuredEntityNames
            .getSecond()
            .stream()
            .flatMap(n -> join(n, metrics))
            .map(p -> metricsToList(p, metricNames))
            .collect(
                Collectors.groupingBy(
                    x -> x.getFirst().getDimensionLabels(),
                    Collectors.mapping(
                        p2 -> Pair.of(
                            replaceNulls(
                                p2.getFirst().getDimensionValues(),
                                "\u2014"
                            ),
                            p2.getSecond()
                        ),
                        pairToMap()
                    )
                )
            );
        // Grouping is done once per supplier. Each get only resolves the LongMetric lists into new
        // long arrays.
        return () -> new MeasuredEntityClassMetrics(
            metricNames,
            collect.entrySet()
                .stream()
                .map(e -> Pair.of(
                    e.getKey(),
                    resolve(e.getValue())
                ))
                .collect(pairToMap())
        );
    }

    /**
     * Collects into a LongValuesMap through the asserting merger, so equal keys raise
     * AssertionError instead of being merged.
     */
    private static LongValuesMap<List<String>> resolve(Map<List<String>, List<LongMetric>> m) {
        return m.entrySet()
            .stream()
            .map(e -> Pair.of(
                e.getKey(),
                resolve(e.getValue())
            ))
            .collect(pairToMap(LongValuesMap::new));
    }

    private static long[] resolve(List<LongMetric> metrics) {
        return metrics.stream().mapToLong(LongMetric::longValue).toArray();
    }

    /**
     * An entity named for the class but missing from getRegisteredMetrics yields an empty stream
     * and is dropped.
     */
    private static Stream<Pair<MeasuredEntityName, Map<String, LongMetric>>> join(
        MeasuredEntityName entity,
        Map<
            MeasuredEntityName,
            Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>
            > metrics) {

        return streamOf(
            metrics.get(entity),
            p -> Pair.of(entity, p.getSecond())
        );
    }

    /**
     * Metric names that an entity lacks are skipped rather than padded. For example, names [a, b,
     * c] with only a and c registered give [a, c], so c sits at position 1.
     */
    private static Pair<MeasuredEntityName, List<LongMetric>> metricsToList(
        Pair<MeasuredEntityName, Map<String, LongMetric>> p,
        List<String> metricNames) {

        final Map<String, LongMetric> map = p.getSecond();

        return Pair.of(
            p.getFirst(),
            metricNames
                .stream()
                .flatMap(n -> streamOf(map.get(n)))
                .collect(Collectors.toList())
        );
    }

    /**
     * Turns a possibly null lookup into zero or one elements, letting flatMap drop the misses.
     */
    private static <T> Stream<T> streamOf(T x) {
        return x == null ? Stream.empty() : Stream.of(x);
    }

    private static <T, R> Stream<R> streamOf(T x, Function<T, R> f) {
        return x == null ? Stream.empty() : Stream.of(f.apply(x));
    }

    /**
     * Without a merger, toMap throws IllegalStateException when two pairs share a key.
     */
    private static <K, V> Collector<Pair<K, V>, ?, Map<K, V>> pairToMap() {
        return Collectors.toMap(Pair::getFirst, Pair::getSecond);
    }

    private static <K, V, M extends Map<K, V>> Collector<Pair<K, V>, ?, M> pairToMap(Supplier<M> mapSupplier) {
        return Collectors.toMap(Pair::getFirst, Pair::getSecond, MeasuredEntityClassMetricsCollator::assertingMerger,
            mapSupplier);
    }

    /**
     * Never returns a value; it is reached only when two pairs have equal keys.
     */
    private static <T> T assertingMerger(T u, T v) {
        throw new AssertionError(String.format("Duplicate key %s", u));
    }

    /**
     * Builds a new list, leaving the entity's own dimension values unchanged.
     */
    private static <T> List<T> replaceNulls(List<T> vs, T replacement) {
        return vs.stream().map(x -> x == null ? replacement : x).collect(Collectors.toList());
    }
}
