/*
 * Tracks how many publishers are loaded and how many are running, publishing both counts as
 * metrics under "server.publishers". start first replays every publisher already known to
 * Publishers through the same callbacks used for live events, then subscribes for later load,
 * start, stop and unregister events and registers the two counters. stop unsubscribes and removes
 * the metrics. A flag, switchable through the lazily built management bean, decides whether each
 * publisher starts its own statistics when it starts.
 */
package com.dortaria.diffusion.statistics.collectors.aggregate;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.publisher.PublisherListener;
import com.dortaria.diffusion.statistics.AggregateStatisticsCollector;
import com.yammer.metrics.Counter;
import com.yammer.metrics.MetricRegistry;

import net.jcip.annotations.GuardedBy;

/**
 * Publisher statistics.
 *
 */
public class AggregatePublisherStatisticsCollector implements AggregateStatisticsCollector, PublisherListener {
    private static final String NAME = "server.publishers";

    /** Loaded count. */
    private final Counter loaded = new Counter();

    /** Started count. */
    private final Counter started = new Counter();

    /** Management bean. */
    private volatile AggregateStatisticsMBean mbean;

    /** Instances enabled. */
    @GuardedBy("this")
    private volatile boolean instanceStatisticsEnabled;

    /** Metrics registry. */
    private MetricRegistry registry;

    /**
     * @param registry
     * @param instancesEnabled
     */
    public AggregatePublisherStatisticsCollector(
            MetricRegistry registry,
            boolean instancesEnabled) {
        this.registry = registry;
        this.instanceStatisticsEnabled = instancesEnabled;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start() {
        // Replay so publishers present before the collector started are counted: each counts as
        // loaded, and those already started also count as started; e.g. three loaded with two
        // running gives loaded 3 and started 2.
        for (Publisher publisher : Publishers.getPublishers()) {
            publisherLoaded(publisher);
            if (publisher.isStarted()) {
                publisherStarted(publisher);
            }
        }

        // A failure to subscribe is rethrown unchecked with the cause attached, so start fails and
        // the metrics below are not registered.
        try {
            Publishers.addEventListener(this);
        } catch (APIException e) {
            throw new IllegalStateException("Unable to attach self as Publisher listener", e);
        }

        registry.register(
            NAME + ".loaded",
            loaded);
        registry.register(
            NAME + ".started",
            started);
    }

    @Override
    public void stop() {
        Publishers.removeEventListener(this);

        registry.remove(NAME + ".loaded");
        registry.remove(NAME + ".started");
    }

    @Override
    public void publisherLoaded(Publisher publisher) {
        loaded.inc();
    }

    @Override
    public void publisherStarted(Publisher publisher) {
        started.inc();
        // Read when the publisher starts; later flag changes leave publishers already running as
        // they are.
        if (instanceStatisticsEnabled) {
            publisher.startStatistics();
        }
    }

    @Override
    public void publisherStopped(Publisher publisher) {
        // A stop lowers only the started count; the publisher stays counted as loaded until it is
        // unregistered.
        started.dec();
    }

    @Override
    public void publisherUnregistered(Publisher handle) {
        // stopStatistics runs whether or not the flag was on when this publisher started.
        loaded.dec();
        handle.stopStatistics();
    }

    @Override
    public AggregateStatisticsMBean getMBean() {
        if (mbean == null) {
            mbean = new AggregateStatisticsMBean() {
                @Override
                public String getManagementType() {
                    return "Statistics";
                }

                @Override
                public String getManagementName() {
                    return "Aggregate Publisher Statistics";
                }

                @Override
                public boolean isInstanceStatisticsEnabled() {
                    return instanceStatisticsEnabled;
                }

                @Override
                public void setInstanceStatisticsEnabled(boolean enabled) {
                    // Writes under the collector's lock as its GuardedBy annotation states, while
                    // readers use the volatile value without locking.
                    synchronized (AggregatePublisherStatisticsCollector.this) {
                        instanceStatisticsEnabled = enabled;
                    }
                }
            };
        }
        return mbean;
    }
}
