/*
 * Indexes topic metric collectors under each path prefix their selector reports, and resolves the
 * metrics that apply to a topic. addToIndex and removeFromIndex replace the immutable collector
 * set stored under each prefix with a new set from with or without. metricsFor runs reverseReduce
 * over the index for the topic path, starting from the server-wide topic metrics. It folds in the
 * metrics of every collector whose selector selects the path.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

/**
 * An implementation of {@link TopicMetricCollectorIndex}.
 */
@NotThreadSafe
public class TopicMetricCollectorIndexImpl implements TopicMetricCollectorIndex {

    private final WeakCompositeInternSet<TopicMetrics> internedMetrics =
        WeakCompositeInternSet.create(CompositeTopicMetrics::compose);

    private final TopicMetrics serverTopicMetrics;

    @GuardedBy("this")
    private final HierarchyIndex<ImmutableSet<CollectorRuntime>> collectorsBySelectorPrefix =
        new HierarchyIndexBuilder<ImmutableSet<CollectorRuntime>>()
            .withThreadSafety(false)
            .withParentLinks(true)
            .build();

    public TopicMetricCollectorIndexImpl(TopicMetrics serverTopicMetrics) {
        this.serverTopicMetrics = serverTopicMetrics;
    }

    /**
     * A prefix's set can hold collectors whose selector does not select this path, so each one is
     * checked with selects before its metrics are composed through internedMetrics.
     */
    @Override
    public synchronized TopicMetrics metricsFor(TopicInfo topic) {
        final String path = topic.getPath();
        return collectorsBySelectorPrefix
            .reverseReduce(
                path,
                serverTopicMetrics,
                (x, p, cs) ->
                    cs
                        .stream()
                        .filter(c -> c.getSelector().selects(path))
                        .map(c -> c.metricsFor(topic))
                        .reduce(x, internedMetrics::internComposite));
    }

    /**
     * The caller must hold the lock guarding the index. Adds c to the set under each of its
     * prefixes, and creates a single-element set where a prefix has none.
     */
    @Override
    @GuardedBy("caller")
    public void addToIndex(CollectorRuntime c) {
        c
            .getSelector()
            .forEachPathPrefix(p ->
                collectorsBySelectorPrefix
                    .compute(
                        p,
                        cs ->
                            cs == null
                                ? ImmutableSet.of(c)
                                : cs.with(c)));
    }

    /**
     * Expects c to have been added with the same selector, so that every prefix has a set. A set
     * left empty is replaced by null rather than kept.
     */
    @Override
    @GuardedBy("caller")
    public synchronized void removeFromIndex(CollectorRuntime c) {
        c
            .getSelector()
            .forEachPathPrefix(p ->
                collectorsBySelectorPrefix
                    .compute(
                        p,
                        cs -> {
                            final ImmutableSet<CollectorRuntime> result =
                                cs.without(c);
                            return result.isEmpty()
                                ? null
                                : result;
                        }));
    }
}
