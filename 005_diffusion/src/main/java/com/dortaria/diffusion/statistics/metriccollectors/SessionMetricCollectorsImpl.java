/*
 * Keeps named session metric collectors, each with a session-property query, and builds the
 * metrics that apply to one session from them. put and remove change the name-keyed TreeMap under
 * the instance lock and unregister the displaced collector's metrics. Outside the lock, they ask
 * the session index which clients match the old or new query. metricsFor folds the metrics of each
 * collector whose query matches a session into the server-wide metrics. Each collector's
 * CollectorRuntime lazily creates one SessionMetricsImpl per distinct tuple of group-by values, up
 * to the collector's group limit, and registers it with the metric registry and management
 * service.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of {@link SessionMetricCollectors}.
 */
@ThreadSafe
final class SessionMetricCollectorsImpl implements SessionMetricCollectors {

    /**
     * Shared default options used for every in-memory query match in metricsFor.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    /**
     * Folding step for metricsFor: the metrics built so far and the next collector's metrics are
     * combined through CompositeSessionMetrics::compose.
     */
    private final WeakCompositeInternSet<SessionMetrics> internedMetrics =
        WeakCompositeInternSet.create(CompositeSessionMetrics::compose);

    private final SessionIndex sessionIndex;

    /**
     * Starting value of every metricsFor fold, so a session matching no collector gets exactly
     * these metrics.
     */
    private final SessionMetrics serverSessionMetrics;

    @GuardedBy("access guarded by this")
    private final DiffusionMetricRegistry metricRegistry;

    private final ManagementService management;

    /**
     * Keyed by collector name; the TreeMap keeps iteration, and so the metricsFor fold order,
     * sorted by name.
     */
    @GuardedBy("this")
    private final Map<String, CollectorRuntime> collectors = new TreeMap<>();

    SessionMetricCollectorsImpl(
        SessionIndex sessionIndex,
        SessionMetrics serverSessionMetrics,
        DiffusionMetricRegistry metricRegistry,
        ManagementService management) {
        this.sessionIndex = sessionIndex;
        this.serverSessionMetrics = serverSessionMetrics;
        this.metricRegistry = metricRegistry;
        this.management = management;
    }

    /**
     * Putting a collector equal to the one already stored under its name changes nothing and
     * returns an empty set. Otherwise the new runtime replaces the old one, whose registered
     * metrics are dropped. The clients returned match the old query or the new one, which covers
     * sessions that gained or lost a collector. Example: the old query matches A and B and the new
     * one matches B and C, so the result holds A, B and C.
     */
    @Override
    public Set<Client> put(
        Metrics.SessionMetricCollector collector,
        Query<SessionProperties> interestingProperties) {
        final CollectorRuntime runtime = new CollectorRuntime(collector, interestingProperties);
        final CollectorRuntime removed;
        synchronized (this) {
            final String name = collector.getName();
            final CollectorRuntime existing = collectors.get(name);
            if (existing != null && collector.equals(existing.getCollector())) {
                return Collections.emptySet();
            }
            removed = collectors.put(name, runtime);
            if (removed != null) {
                removed.unregisterAll();
            }
        }
        final Query<SessionProperties> affected;
        // With no previous collector, only sessions matching the new query are affected.
        if (removed != null) {
            affected =
                QueryFactory.or(removed.getQuery(), interestingProperties);
        } else {
            affected = interestingProperties;
        }
        return sessionIndex.evaluateClients(affected);
    }

    /**
     * An unknown name returns an empty set. Otherwise the runtime is removed and unregistered
     * under the lock, and the clients its query matches are returned.
     */
    @Override
    public Set<Client> remove(String name) {
        final CollectorRuntime removed;
        synchronized (this) {
            if (collectors.get(name) == null) {
                return Collections.emptySet();
            }
            removed = collectors.remove(name);
            removed.unregisterAll();
        }
        return this.sessionIndex.evaluateClients(removed.getQuery());
    }

    /**
     * Returns a new list of the collectors sorted by name; the TreeMap already iterates in that
     * order.
     */
    @Override
    public synchronized List<Metrics.SessionMetricCollector> getCollectors() {
        return collectors
            .values()
            .stream()
            .map(CollectorRuntime::getCollector)
            .sorted(Comparator.comparing(Metrics.MetricCollector::getName))
            .collect(Collectors.toList());
    }

    /**
     * Example: collectors A and B both match, so the result is the server metrics composed with
     * A's metrics, then with B's. It holds the lock because CollectorRuntime.metricsFor changes
     * that runtime's plain HashMap.
     */
    @Override
    public synchronized SessionMetrics metricsFor(SessionProperties session) {
        return collectors
            .values()
            .stream()
            .filter(c -> c.getQuery().matches(session, QUERY_OPTIONS))
            .map(c -> c.metricsFor(session))
            .reduce(serverSessionMetrics, internedMetrics::internComposite);
    }

    @Override
    public synchronized boolean hasCollector(String name) {
        return collectors.containsKey(name);
    }

    /**
     * State for a {@link Metrics.SessionMetricCollector}.
     */
    @NotThreadSafe
    private final class CollectorRuntime {

        private final Metrics.SessionMetricCollector collector;

        private final Query<SessionProperties> query;

        /**
         * One metrics object per tuple of group-by values, listed in getGroupByProperties order;
         * elements may be null, and additionalProperties leaves those out of the JMX name.
         */
        @GuardedBy("SessionMetricCollectorsImpl lock")
        private final Map<List<String>, SessionMetricsImpl> metrics = new HashMap<>();

        /**
         * Shared metrics for sessions whose group tuple first appears after the map has reached
         * maximumGroups; created on first use.
         */
        @GuardedBy("SessionMetricCollectorsImpl lock")
        private SessionMetricsImpl overflow = null;

        CollectorRuntime(
            Metrics.SessionMetricCollector collector,
            Query<SessionProperties> query) {
            this.collector = collector;
            this.query = query;
        }

        Metrics.SessionMetricCollector getCollector() {
            return collector;
        }

        Query<SessionProperties> getQuery() {
            return query;
        }

        /**
         * computeIfAbsent stores nothing when the function returns null, so once the map holds
         * maximumGroups entries, new tuples fall through to overflow. Example: maximumGroups is 2
         * and groups [x] and [y] exist; a session with [z] gets the overflow metrics labelled
         * [...], while a session with [x] still gets its own. With maximumGroups 0, every session
         * goes to overflow.
         */
        SessionMetrics metricsFor(SessionProperties session) {
            final SessionMetricsImpl metrics =
                this.metrics.computeIfAbsent(
                    collector
                        .getGroupByProperties()
                        .stream()
                        .map(session::getProperty)
                        .collect(Collectors.toList()),
                    groupByValues -> this.metrics.size() >= collector.maximumGroups()
                        ? null
                        : createMetrics(groupByValues));

            if (metrics == null) {
                if (overflow == null) {
                    overflow = createMetrics(overflowGroupByValues());
                }
                return overflow;
            }

            return metrics;
        }

        /**
         * One "..." per group-by property, so the overflow labels have as many values as a real
         * group's.
         */
        private List<String> overflowGroupByValues() {
            return IntStream
                .range(0, collector.getGroupByProperties().size())
                .mapToObj(x -> "...")
                .collect(Collectors.toList());
        }

        /**
         * When the collector removes metrics with no matches, this::unregister becomes the
         * zero-open-sessions callback. Registration uses the collector name, the Prometheus export
         * choice and the group values, and unregistration must pass the same group values.
         */
        private SessionMetricsImpl createMetrics(List<String> groupByValues) {
            final String name = collector.getName();
            final SessionMetricsImpl result;
            if (collector.removesMetricsWithNoMatches()) {
                result =
                    new SessionMetricsImpl(
                        name,
                        this::unregister);
            } else {
                result =
                    new SessionMetricsImpl(name);
            }

            result
                .registerMetricCollector(
                    metricRegistry,
                    management,
                    collector.exportsToPrometheus()
                        ? DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS
                        : DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS,
                    collector.getGroupByProperties(),
                    groupByValues);

            return result;
        }

        /**
         * Called under the outer lock from put and remove. Each metrics object is unregistered
         * with the same group-by values it was registered with, and then the map and overflow are
         * cleared.
         */
        void unregisterAll() {
            final List<String> groupBy = this.getCollector().getGroupByProperties();
            metrics.forEach((k, s) -> s.unregisterMetricCollector(metricRegistry, management, groupBy, k));
            metrics.clear();
            if (overflow != null) {
                overflow.unregisterMetricCollector(metricRegistry, management, groupBy, overflowGroupByValues());
                overflow = null;
            }
        }

        /**
         * Runs when a group's open count reaches zero. It takes the outer lock, which is
         * reentrant, and unregisters only if the instance is still in the map. The overflow
         * instance and instances already cleared by unregisterAll are not found, so nothing is
         * done for them.
         */
        private void unregister(SessionMetricsImpl metricsToUnregister) {
            synchronized (SessionMetricCollectorsImpl.this) {
                removeByValue(metricsToUnregister)
                    .ifPresent(values ->
                        metricsToUnregister.unregisterMetricCollector(
                            metricRegistry,
                            management,
                            getCollector().getGroupByProperties(),
                            values));
            }
        }

        /**
         * Linear scan comparing by identity; removes the first entry holding v and returns its
         * key.
         */
        private Optional<List<String>> removeByValue(SessionMetricsImpl v) {
            final Iterator<Map.Entry<List<String>, SessionMetricsImpl>> i =
                metrics.entrySet().iterator();
            while (i.hasNext()) {
                final Map.Entry<List<String>, SessionMetricsImpl> e = i.next();
                if (e.getValue() == v) {
                    i.remove();
                    return Optional.of(e.getKey());
                }
            }
            return Optional.empty();
        }
    }

}
