/*
 * Counts topics in a topic tree and how often they are added and removed, publishing the values as
 * metrics under "server.topics". start replays every existing topic through topicAdded, then
 * listens to the tree and registers the counter and two meters; stop reverses the listener and the
 * registration. When the flag is on, each added topic starts its own statistics unless its name
 * begins with one of the exclusion prefixes. The prefixes live in a static list shared by all
 * instances.
 */
package com.dortaria.diffusion.statistics.collectors.aggregate;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.statistics.AggregateStatisticsCollector;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Topic statistics.
 *
 */
public class AggregateTopicStatisticsCollector implements AggregateStatisticsCollector, TopicTreeListener {
    private static final String NAME = "server.topics";

    /** Topic name prefixes excluded from instance statistics. */
    private static final List<String> EXCLUSION_PATTERNS = new CopyOnWriteArrayList<>();

    /** The topic tree. */
    private final TopicTree topicTree;

    /** Metrics registry. */
    private final MetricRegistry registry;

    /** Topics. */
    private final Counter count = new Counter();

    /** Additions. */
    private final Meter additions = new Meter();

    /** Deletions. */
    private final Meter deletions = new Meter();

    /** Management bean. */
    private volatile AggregateStatisticsMBean mbean;

    /** The instances enabled. */
    private volatile boolean instanceStatisticsEnabled;

    /**
     * @param topicTree
     * @param registry
     * @param enabled
     */
    public AggregateTopicStatisticsCollector(
        TopicTree topicTree,
        MetricRegistry registry,
        boolean enabled) {
        this.topicTree = topicTree;
        this.registry = registry;
        this.instanceStatisticsEnabled = enabled;

        // The list is static, so every construction appends this prefix again; duplicates do not
        // change isExcluded's answer, which needs only one match.
        addExclusionPattern("Diffusion/MBeans");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start() {
        // Existing topics pass through topicAdded, so they raise the count, mark the additions
        // meter, and get instance statistics under the same flag and exclusion rules as new ones.
        for (Topic topic : topicTree.getAllTopics()) {
            topicAdded(topic);
        }

        topicTree.addTopicTreeListener(this);

        registry.register(
            NAME + ".count",
            count);

        registry.register(
            NAME + ".additions",
            additions);
        registry.register(
            NAME + ".deletions",
            deletions);
    }

    @Override
    public void stop() {
        topicTree.removeTopicTreeListener(this);

        registry.remove(NAME + ".count");
        registry.remove(NAME + ".additions");
        registry.remove(NAME + ".deletions");
    }


    /**
     * @param pattern to exclude.
     */
    public static void addExclusionPattern(String pattern) {
        EXCLUSION_PATTERNS.add(pattern);
    }

    /**
     * @param name to search.
     * @return whether excluded
     */
    boolean isExcluded(String name) {
        // Plain prefix test, first match wins: "Diffusion/MBeans/x" is excluded by
        // "Diffusion/MBeans", while "Diffusion/MBean" is not, being shorter than the prefix. An
        // empty list excludes nothing.
        for (String pattern : EXCLUSION_PATTERNS) {
            if (name.startsWith(pattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void topicAdded(Topic topic) {
        count.inc();
        additions.mark();
        // Exclusion affects only instance statistics; excluded topics are still counted and marked
        // as additions.
        if (instanceStatisticsEnabled && !isExcluded(topic.getName())) {
            topic.startStatistics();
        }
    }

    @Override
    public void topicRemoved(String topicName) {
        // Only the name arrives here, so no per-topic statistics are touched; the count and
        // deletions meter move for every removal.
        count.dec();
        deletions.mark();
    }

    @Override
    public void topicReferenceChanged(Topic topic) {
        // Ignore
    }

    @Override
    public AggregateStatisticsMBean getMBean() {
        // Created on first call and then reused.
        if (mbean == null) {
            mbean = new AggregateStatisticsMBean() {

                @Override
                public String getManagementType() {
                    return "Statistics";
                }

                @Override
                public String getManagementName() {
                    return "Aggregate Topic Statistics";
                }

                @Override
                public boolean isInstanceStatisticsEnabled() {
                    return instanceStatisticsEnabled;
                }

                @Override
                public void setInstanceStatisticsEnabled(boolean enabled) {
                    // No lock here: the field is volatile, and topicAdded reads it once per topic,
                    // so a change applies only to topics added afterwards.
                    instanceStatisticsEnabled = enabled;
                }
            };
        }
        return mbean;
    }
}
