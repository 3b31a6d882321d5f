package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Supplier;

/**
 * Registry of metrics.
 */
public interface DiffusionMetricRegistry {

    /**
     * Registration options.
     */
    public enum RegistrationOptions {

        /** Register like any other. */
        DEFAULT_REGISTRATION_OPTIONS,

        /** Do not pass these to Prometheus. */
        DONT_EXPORT_TO_PROMETHEUS,
    }

    /**
     * Add a set of {@link LongMetric} instances to be registered under the supplied {@link MeasuredEntityName}.
     *
     * This is equivalent to:
     *
     * <pre>
     * addLongMetrics(entity, metrics, DEFAULT_REGISTRATION_OPTIONS);
     * </pre>
     *
     * @param entity the entity
     * @param metrics a map of metric names to instances
     *
     * @throws IllegalArgumentException if the entity is incompatible with already registered classes.
     *         There can be many entities corresponding to a given entity class and these must all
     *         have the same metric names.
     */
    public default void addLongMetrics(
            MeasuredEntityName entity, Map<String, LongMetric> metrics)
            throws IllegalArgumentException {

        // The two-argument form always registers with default options, so these metrics are
        // exported to Prometheus. The implementation checks the metric names against existing
        // entities of the same class before storing anything. If the check throws, no registration
        // and no listener call happens. Re-registering an equal entity replaces its map, and
        // listeners are told of the removal before the addition.
        addLongMetrics(entity, metrics, RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS);
    }

    /**
     * Add a set of {@link LongMetric} instances to be registered under the supplied {@link MeasuredEntityName}.
     *
     * If metrics have already been registered under an equal entity, they are replaced.
     *
     * The metric names must match those of other entities of the same entity class, if any.
     *
     * Options can change the registry's behaviour.
     *
     * @param entity entity
     * @param metrics metrics
     * @param options options
     *
     * @throws IllegalArgumentException if the entity is incompatible with already registered classes.
     *         There can be many entities corresponding to a given entity class and these must all
     *         have the same metric names.
     */
    public void addLongMetrics(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            RegistrationOptions options)
            throws IllegalArgumentException;

    /**
     * Remove a set of {@link LongMetric} instances previously registered under the supplied {@link MeasuredEntityName}.
     *
     * The metrics are only removed if the registered map matches (via {@link Map#equals(Object)}) the
     * supplied one.
     *
     * @param entity entity
     * @param metrics metrics
     */
    public void removeLongMetrics(MeasuredEntityName entity, Map<String, LongMetric> metrics);

    /**
     * Add a listener.
     *
     * It will be called with the current set of metrics, via
     * {@link Listener#onLongMetricsAdded(MeasuredEntityName, Map, RegistrationOptions)}.
     *
     * @param listener listener.
     */
    public void addListener(Listener listener);

    /**
     * Remove a listener
     *
     * @param listener listener.
     */
    public void removeListener(Listener listener);

    /**
     * Get all registered metrics.
     *
     * @return all registered metrics
     */
    public Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics();

    /**
     * Get all known {@link MeasuredEntityName} names for a given class, together with the metric names.
     *
     * If none exist, this returns a pair of empty sets.  A precondition of calling
     * {@link #addLongMetrics(MeasuredEntityName, Map)}
     * is that the metric names are the same across all entities of the same class.  Thus, this returns the
     * single set of metric names together with all existing entities.
     *
     * @param entityClass entity class name
     *
     * @return the metric names, and the entities
     */
    public Pair<SortedSet<String>, Set<MeasuredEntityName>> getMeasuredEntityNamesByClass(String entityClass);

    /**
     * Run a function with the lock on the metrics.
     *
     * This prevents any metric registrations occurring while running the function.
     *
     * The function <emph>must not</emph> attempt to add/remove registrations.  If it does, there is the
     * possibility of a deadlock.
     *
     * @param function function
     *
     * @return return value
     * @param <T> the return type of the function.
     */
    public <T> T runWithLock(Supplier<T> function);

    /**
     * A listener for metrics changes in the registry.
     *
     */
    public interface Listener {

        /**
         * Called when new metrics are added.
         *
         * If metrics were already registered for an equal entity,
         * {@link #onLongMetricsRemoved(MeasuredEntityName, Map)} is called for the old metrics first.
         *
         * @param entity entity
         * @param longMetrics metrics
         * @param options options
         */
        public void onLongMetricsAdded(
                MeasuredEntityName entity,
                Map<String, LongMetric> longMetrics,
                RegistrationOptions options);

        /**
         * Called when metrics are removed.
         *
         * @param entity entity
         * @param longMetrics metrics
         */
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> longMetrics);

    }
}
