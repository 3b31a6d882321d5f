/*
 * Keeps the registry of long metrics in a map from entity name to its options and metric map,
 * alongside an index from entity class to that class's shared metric names and its entities. Every
 * read and write of both maps, and of the listener list, happens while holding the monitor of the
 * longMetrics map, so the index and the registrations change together and listeners see changes in
 * order. Listeners are called while that monitor is held. A new listener is first given every
 * current registration before it joins the list.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DiffusionMetricRegistry}.
 *
 */
@ThreadSafe
public final class DiffusionMetricRegistryImpl implements DiffusionMetricRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionMetricRegistryImpl.class);

    /**
     * Returned for a class with no entities, so callers get two empty sets rather than null.
     */
    private static final Pair<SortedSet<String>, ImmutableSet<MeasuredEntityName>> EMPTY_PAIR =
            Pair.of(ImmutableSortedSet.empty(), ImmutableSet.empty());

    @GuardedBy("longMetrics")
    private final Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> longMetrics =
            new HashMap<>();

    /**
     * Entries exist only while a class has at least one entity; removeFromEntityClassIndex drops
     * the entry when its last entity goes.
     */
    @GuardedBy("longMetrics")
    private final Map<String, Pair<SortedSet<String>, ImmutableSet<MeasuredEntityName>>> byEntityClass = new HashMap<>();

    @GuardedBy("longMetrics")
    private final ListenerSupport<Listener> listeners = new COWListListenerSupport<>();

    @Override
    public void addLongMetrics(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            RegistrationOptions options) {

        LOG.trace("addLongMetrics({}, {}, {})", entity, metrics, options);

        synchronized (longMetrics) {
            // The index is checked first, so an incompatible registration throws before
            // longMetrics or any listener is touched.
            addToEntityClassIndex(entity, ImmutableSortedSet.from(metrics.keySet()));
            Pair<RegistrationOptions, Map<String, LongMetric>> removed = longMetrics.put(entity, Pair.of(options, metrics));
            if (removed != null) {
                // When an equal entity was already registered, listeners are told that the old
                // metric map was removed before they are told the new one was added.
                listeners.apply(Listener::onLongMetricsRemoved, entity, removed.getSecond());
            }
            listeners.apply(Listener::onLongMetricsAdded, entity, metrics, options);
        }
    }

    private void addToEntityClassIndex(MeasuredEntityName entity, SortedSet<String> metricNames)
            throws IllegalArgumentException{

        // A failed check throws out of compute, which leaves the class entry as it was.
        byEntityClass.compute(entity.getEntityClass(), (k, e) -> {
            if (e == null) {
                return Pair.of(metricNames, ImmutableSortedSet.of(entity));
            }
            else {
                SortedSet<String> existingMetricNames = e.getFirst();
                ImmutableSet<MeasuredEntityName> names = e.getSecond();
                // Differing metric names are refused unless the only entity of the class is this
                // one, which lets an entity re-register itself with new names. For example, if
                // class log holds just log.A.warn with names [count], re-adding log.A.warn with
                // [total] succeeds, but adding log.B.warn with [total] throws.
                if (!existingMetricNames.equals(metricNames) &&
                        !names.equals(ImmutableSortedSet.of(entity))) {
                    throw new IllegalArgumentException(entity + "/" + metricNames + " is incompatible with " +
                                                               names + "/" + existingMetricNames);
                }
                // The new names replace the stored ones; when the names are equal this leaves the
                // same set.
                return Pair.of(metricNames, names.with(entity));
            }
        });
    }

    @Override
    public void removeLongMetrics(MeasuredEntityName entity, Map<String, LongMetric> expected) {
        LOG.trace("removeLongMetrics({}, {})", entity, expected);

        synchronized (longMetrics) {
            Pair<RegistrationOptions, Map<String, LongMetric>> existing = longMetrics.get(entity);
            // A map that is not equal to the registered one, as after a newer registration has
            // replaced it, leaves the entry alone.
            if (existing != null && existing.getSecond().equals(expected)) {
                removeFromEntityClassIndex(entity);
                longMetrics.remove(entity);
                listeners.apply(Listener::onLongMetricsRemoved, entity, expected);
            }
        }
    }

    private void removeFromEntityClassIndex(MeasuredEntityName entity) {
        byEntityClass.computeIfPresent(entity.getEntityClass(), (k, existing) -> {
            ImmutableSet<MeasuredEntityName> remaining = existing.getSecond().without(entity);
            if (remaining.isEmpty()) {
                return null;
            }
            else {
                return Pair.of(existing.getFirst(), remaining);
            }
        });
    }

    @Override
    public void addListener(Listener listener) {
        //  The new listener is first told about all existing registrations.
        synchronized (longMetrics) {
            // Replaying and adding happen under the same lock as registration, so the listener
            // neither misses a change made meanwhile nor sees it twice.
            longMetrics.forEach((k, v) ->
                                        listener.onLongMetricsAdded(k, v.getSecond(), v.getFirst()));
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (longMetrics) {
            listeners.remove(listener);
        }
    }

    @Override
    public Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics() {
        synchronized (longMetrics) {
            // Copies the outer map under the lock so callers can iterate it after the lock is
            // released; the pairs and metric maps inside are shared, not copied.
            return new HashMap<>(longMetrics);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Pair<SortedSet<String>, Set<MeasuredEntityName>> getMeasuredEntityNamesByClass(String measuredEntityClass) {
        Pair<SortedSet<String>, Set<MeasuredEntityName>> result;
        synchronized (longMetrics) {
            // The double cast widens the stored set type to Set, which a direct cast between these
            // generic types would not allow.
            result = (Pair<SortedSet<String>, Set<MeasuredEntityName>>) (Pair<?, ?>) byEntityClass.getOrDefault(
                    measuredEntityClass, EMPTY_PAIR);
        }

        return result;
    }

    @Override
    public <T> T runWithLock(Supplier<T> function) {
        T t;
        //  Holding the lock prevents races such as:
        //
        //  getRegisteredMetrics() then add(listener) will miss new metrics registered in between.
        //  add(listener) then getRegisteredMetrics() may miss metrics removed in between.
        synchronized (longMetrics) {
            t = function.get();
        }
        return t;
    }
}
