/*
 * Keeps the set of named topic metric collectors, each paired with its parsed topic selector, and
 * keeps the metrics attached to each topic in step with them. Both put and start parse a
 * collector's selector and pass it to the private putLocal. putLocal swaps the runtime in the
 * name-keyed map and updates the collector index and file store while holding the index's monitor.
 * It then, outside that lock, re-selects every topic matched by the old or new selector and
 * replaces that topic's metrics with what the index now reports. Each runtime creates one metrics
 * instance per distinct group of group-by values on demand, up to the collector's maximum, and
 * unregisterAll removes them all when the collector is replaced or removed.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.replication.ReplicableServices;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link TopicMetricCollectorMatcher}.
 *
 */
@ThreadSafe
public final class TopicMetricCollectorMatcherImpl implements
        TopicMetricCollectorMatcher, ReplicableServices {
    private static final Logger LOG =
        I18nLogger.getLogger(TopicMetricCollectorMatcher.class);
    private final TopicTree topicTree;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final TopicMetricCollectorFileStore fileStore;
    private final TopicMetricCollectorIndex collectorIndex;

    /**
     * Keyed by collector name; every read and write synchronises on collectorIndex so the map and
     * the index change together and are never seen half-updated.
     */
    @GuardedBy("collectorIndex")
    private final Map<String, CollectorRuntimeImpl> collectors =
            new HashMap<>();

    @GuardedBy("collectorIndex")
    private final DiffusionMetricRegistry metricRegistry;

    private final ManagementService management;

    /**
     * Constructor.
     *
     * @param topicTree topic tree
     * @param topicSelectorParser topic selector parser
     * @param metricRegistry metric registry
     * @param management management service
     * @param fileStore topic metric collector file store
     * @param collectorIndex index of topic metric collectors
     */
    public TopicMetricCollectorMatcherImpl(
        TopicTree topicTree,
        ServerTopicSelectorParser topicSelectorParser,
        DiffusionMetricRegistry metricRegistry,
        ManagementService management,
        TopicMetricCollectorFileStore fileStore,
        TopicMetricCollectorIndex collectorIndex) {
        this.topicTree = topicTree;
        this.topicSelectorParser = topicSelectorParser;
        this.metricRegistry = metricRegistry;
        this.management = management;
        this.fileStore = fileStore;
        this.collectorIndex = collectorIndex;
    }

    @Override
    public void start() {
        // Stored collectors are replayed with logToFile false so restoring them does not append
        // them to the file store again; if getResult throws InvalidCollectorException that
        // collector is logged and skipped and the rest are still restored.
        fileStore.restore(collector -> {
            try {
                putLocal(
                    collector,
                    parse(collector).getResult(),
                    false);
            }
            catch (InvalidCollectorException ex) {
                LOG.error("PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT",
                    collector, ex);
            }
        });
    }

    /**
     * Nothing is torn down here: collectors stay in the map and their metrics stay registered.
     */
    @Override
    public void stop() {
    }

    @Override
    public CompletableFuture<Void> put(
        final SessionDescription session,
        final Metrics.TopicMetricCollector collector) {
        // The work runs synchronously on the caller's thread, so the returned future is already
        // complete when it is returned.
        try {
            putLocal(
                collector,
                parse(collector).getResult());
            return CompletableFuture.completedFuture(null);
        }
        catch (InvalidCollectorException ex) {
            // The future fails with the cause of the InvalidCollectorException, not the wrapper
            // itself.
            final CompletableFuture<Void> cf = new CompletableFuture<>();
            cf.completeExceptionally(ex.getCause());
            return cf;
        }
    }

    @Override
    public ParseResult<InternalTopicSelector, IllegalArgumentException> parse(
        Metrics.TopicMetricCollector collector) {

        // A parser IllegalArgumentException is captured in the result with a null selector instead
        // of being thrown.
        try {
            return new ParseResult<>(
                topicSelectorParser.parse(
                    collector.getTopicSelector()),
                null,
                null);
        }
        catch (IllegalArgumentException ex) {
            return new ParseResult<>(null, ex, ex);
        }
    }

    @Override
    public void putLocal(
        Metrics.TopicMetricCollector collector,
        InternalTopicSelector selector) {
        putLocal(
            collector,
            selector,
            true);
    }

    /**
     * The public overload passes logToFile true; start passes false so restored collectors are not
     * written back.
     */
    private void putLocal(
        Metrics.TopicMetricCollector collector,
        InternalTopicSelector selector,
        boolean logToFile) {

        final CollectorRuntimeImpl runtime =
            new CollectorRuntimeImpl(
                collector,
                selector);

        CollectorRuntimeImpl removed;
        synchronized (collectorIndex) {
            final CollectorRuntimeImpl existing =
                collectors.get(collector.getName());
            // Without this early return, a replayed command would unregister the old runtime and
            // register a fresh one, resetting every counter the collector had gathered.
            if (existing != null && collector.equals(existing.getCollector())) {
                // ignore replaying/duplicate commands
                // when the collector is identical
                return;
            }

            // The old same-named runtime leaves the index before the new one joins, so the index
            // never holds two runtimes for one name.
            removed =
                collectors.put(
                    collector.getName(),
                    runtime);
            if (removed != null) {
                removed.unregisterAll();
                collectorIndex.removeFromIndex(removed);
            }
            collectorIndex.addToIndex(runtime);
            if (logToFile) {
                fileStore.add(collector);
            }
        }

        // Topics are rewired after the lock is released. On replacement both selectors count: if
        // the old selector matched topics A and B and the new one matches B and C, all three are
        // rewired, A loses this collector's metrics and C gains them.
        final InternalTopicSelector affected;
        if (removed != null) {
            affected =
                topicSelectorParser.serverSelectorSet(
                    Arrays.asList(removed.selector, selector));
        }
        else {
            affected = selector;
        }

        affected.selectFrom(
            topicTree,
            Topic.class,
            this::rewireAffectedTopic);
    }

    @Override
    public CompletableFuture<Void> remove(
        final SessionDescription session,
        final String collectorName) {
        // Removal is synchronous and the future is completed before it is returned; an unknown
        // name still completes normally.
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        removeLocal(collectorName);
        cf.complete(null);
        return cf;
    }

    @Override
    public void removeLocal(String collectorName) {
        final CollectorRuntimeImpl removed;
        synchronized (collectorIndex) {
            removed =
                collectors.remove(collectorName);
            // An unknown name changes nothing, including the file store.
            if (removed == null) {
                return;
            }

            removed.unregisterAll();
            collectorIndex.removeFromIndex(removed);
            fileStore.remove(collectorName);
        }

        // Topics the removed selector matched are rewired so they drop its metrics; this happens
        // after the index update, because rewiring reads the index.
        removed.getSelector().selectFrom(
            topicTree,
            Topic.class,
            this::rewireAffectedTopic);
    }

    @Override
    public List<Metrics.TopicMetricCollector> getCollectors() {
        // Returns a new list of the collector definitions sorted by name, built while holding the
        // lock.
        synchronized (collectorIndex) {
            return collectors
                .values()
                .stream()
                .map(CollectorRuntimeImpl::getCollector)
                .sorted(Comparator.comparing(Metrics.MetricCollector::getName))
                .collect(Collectors.toList());

        }
    }

    /**
     * Apply any matching collectors to the given topic.
     *
     * @param topic topic
     */
    private void rewireAffectedTopic(Topic topic) {
        // The topic's whole metric set is recomputed from the index, so callers must update the
        // index before calling this.
        topic.replaceTopicMetrics(collectorIndex.metricsFor(topic));
    }

    /**
     * Runtime state for one collector: its definition, its selector and the metrics created so far
     * for each group.
     */
    @NotThreadSafe
    private final class CollectorRuntimeImpl implements CollectorRuntime {
        private final Metrics.TopicMetricCollector collector;
        private final InternalTopicSelector selector;

        /**
         * Keyed by the group-by values in the fixed order prefix, type, view; the keys themselves
         * are not stored because they are the same for every group of one collector.
         */
        @GuardedBy("TopicMetricCollectorMatcher lock")
        private final Map<List<String>, TopicMetricsImpl> metrics =
            new HashMap<>();

        /**
         * Shared instance for groups beyond maximumGroups; null until the first group spills over.
         */
        @GuardedBy("TopicMetricCollectorMatcher lock")
        private TopicMetricsImpl overflow = null;

        CollectorRuntimeImpl(
            Metrics.TopicMetricCollector collector,
            InternalTopicSelector selector) {

            this.collector = collector;
            this.selector = selector;
        }

        Metrics.TopicMetricCollector getCollector() {
            return collector;
        }

        @Override
        public InternalTopicSelector getSelector() {
            return selector;
        }

        /**
         * Obtain the topic metrics for the given topic.
         *
         * @param topic topic
         * @return the metrics of this collector for the group of the topic
         */
        @Override
        public TopicMetrics metricsFor(TopicInfo topic) {
            // Builds the group for a topic. For example, with two prefix parts and grouping by
            // type, the keys are [prefix, type] and the values are
            // [ServerTopicPathUtilities.prefix(path, 2), the topic type's enum name].
            boolean byTopicType = collector.groupsByTopicType();
            boolean byTopicView = collector.groupsByTopicView();
            int byPrefixParts = collector.groupByPathPrefixParts();
            final List<String> groupByKeys;
            final List<String> groupByValues;
            // With no grouping the value list is empty, so every topic this collector matches
            // shares one metrics instance.
            if (byPrefixParts <= 0 && !byTopicType && !byTopicView) {
                groupByKeys = Collections.emptyList();
                groupByValues = Collections.emptyList();
            }
            else {
                groupByKeys = new ArrayList<>(3);
                groupByValues = new ArrayList<>(3);
                if (byPrefixParts > 0) {
                    groupByKeys.add("prefix");
                    groupByValues.add(ServerTopicPathUtilities.prefix(
                        topic.getPath(), byPrefixParts));
                }

                if (byTopicType) {
                    groupByKeys.add("type");
                    groupByValues.add(topic.getTopicType().name());
                }

                if (byTopicView) {
                    groupByKeys.add("view");
                    // Only reference topics have a view name; every other topic is grouped under
                    // "none".
                    if (topic instanceof ReferenceTopic) {
                        groupByValues.add(
                            ((ReferenceTopic)topic).getTopicView().getName());
                    }
                    else {
                        groupByValues.add("none");
                    }
                }
            }

            return metricsFor(
                groupByKeys,
                groupByValues);
        }

        private TopicMetrics metricsFor(
            List<String> groupByKeys,
            List<String> values) {

            // Once maximumGroups distinct groups exist, the mapping function returns null, so
            // computeIfAbsent stores nothing. From then on every new group shares one overflow
            // instance labelled "..." for each group-by key. With a maximum of 0, every topic goes to overflow.
            TopicMetricsImpl result =
                metrics.computeIfAbsent(
                    values,
                    groupByValues -> metrics.size() >= collector
                        .maximumGroups()
                            ? null
                            : createMetrics(
                                groupByKeys,
                                groupByValues));

            // The overflow instance is registered under the same keys as a normal group, with
            // "..." as each value, so its registration names stay distinct from real groups.
            if (result == null) {
                if (overflow == null) {
                    overflow =
                        createMetrics(
                            groupByKeys,
                            Collections.nCopies(groupByKeys.size(), "..."));
                }
                return overflow;
            }
            else {
                return result;
            }
        }

        /**
         * Each new group is registered with the metric registry and the management service as soon
         * as it is created; only the Prometheus export option depends on the collector.
         */
        private TopicMetricsImpl createMetrics(
            List<String> groupByKeys,
            List<String> groupByValues) {

            final TopicMetricsImpl result =
                new TopicMetricsImpl(collector.getName());

            result.registerMetricCollector(
                metricRegistry,
                management,
                collector.exportsToPrometheus()
                    ? DiffusionMetricRegistry.RegistrationOptions
                        .DEFAULT_REGISTRATION_OPTIONS
                    : DiffusionMetricRegistry.RegistrationOptions
                        .DONT_EXPORT_TO_PROMETHEUS,
                groupByKeys,
                groupByValues);

            return result;
        }

        /**
         * The key list must be rebuilt in the same order metricsFor uses, so that each
         * unregistration names exactly what was registered.
         */
        void unregisterAll() {
            boolean byTopicType = collector.groupsByTopicType();
            int byPrefixParts = collector.groupByPathPrefixParts();
            boolean byTopicView = collector.groupsByTopicView();
            final List<String> groupBy;
            if (byPrefixParts <= 0 && !byTopicType && !byTopicView) {
                groupBy = Collections.emptyList();
            }
            else {
                groupBy = new ArrayList<>(3);
                if (byPrefixParts > 0) {
                    groupBy.add("prefix");
                }

                if (byTopicType) {
                    groupBy.add("type");
                }

                if (byTopicView) {
                    groupBy.add("view");
                }
            }

            // Each map key is the list of values that its metrics were registered with.
            metrics.forEach((k, s) -> s.unregisterMetricCollector(
                metricRegistry,
                management,
                groupBy,
                k));
            metrics.clear();
            // The overflow instance was registered with "..." for each key, so the same list is
            // rebuilt here before it is unregistered and dropped.
            if (overflow != null) {
                overflow.unregisterMetricCollector(
                    metricRegistry,
                    management,
                    groupBy,
                    Collections.nCopies(groupBy.size(), "..."));
                overflow = null;
            }
        }
    }
}
