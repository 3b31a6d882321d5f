/*
 * Counts event-publisher connections to the server by listening for accepted and closed event
 * connections and exposing the tallies as metrics under "server.eventpublishers". start registers
 * the listener and three metrics, and stop removes them. Between the two, each accept raises the
 * live counter and marks the connection meter, and each close lowers the counter and marks the
 * disconnection meter. An AtomicBoolean, also reachable through the lazily built management bean,
 * decides whether newly accepted connections start their own statistics.
 */
package com.dortaria.diffusion.statistics.collectors.aggregate;

import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.AggregateStatisticsCollector;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Event publisher statistics.
 *
 */
public class AggregateEventPublisherStatisticsCollector implements AggregateStatisticsCollector, EventConnectionListener {
    private static final String NAME = "server.eventpublishers";

    /** Server event manager for connections. */
    private final ServerEventManager eventManager;

    /** Metrics registry. */
    private final MetricRegistry registry;

    /** Connection count. */
    private final Meter connections = new Meter();

    /** Disconnection count. */
    private final Meter disconnections = new Meter();

    /** Concurrent statistics. */
    private final Counter concurrent = new Counter();

    /** Management bean. */
    private volatile AggregateStatisticsMBean mbean;

    /** Instances enabled. */
    private final AtomicBoolean instancesEnabled = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param eventManager
     * @param registry
     * @param enabled
     */
    public AggregateEventPublisherStatisticsCollector(
        ServerEventManager eventManager,
        MetricRegistry registry,
        boolean enabled) {
        this.eventManager = eventManager;
        this.registry = registry;
        // The flag is an AtomicBoolean rather than a lock-guarded field, so the bean's setter
        // needs no synchronization.
        this.instancesEnabled.set(enabled);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start() {
        eventManager.addListener(this, null, -1);

        registry.register(
            NAME + ".concurrent",
            concurrent);
        registry.register(
            NAME + ".connections",
            connections);
        registry.register(
            NAME + ".disconnections",
            disconnections);
    }

    @Override
    public void stop() {
        // Counters and meters are not reset or recreated here, so a later start registers the same
        // objects with their accumulated values.
        eventManager.removeListener(this);

        registry.remove(NAME + ".concurrent");
        registry.remove(NAME + ".connections");
        registry.remove(NAME + ".disconnections");
    }

    @Override
    public AggregateStatisticsMBean getMBean() {
        // Created once on first call and then reused; both flag methods go straight to the
        // AtomicBoolean that eventConnectionAccepted reads.
        if (mbean == null) {
            mbean = new AggregateStatisticsMBean() {
                @Override
                public String getManagementType() {
                    return "Statistics";
                }

                @Override
                public String getManagementName() {
                    return "Aggregate Server Statistics";
                }

                @Override
                public boolean isInstanceStatisticsEnabled() {
                    return instancesEnabled.get();
                }

                @Override
                public void setInstanceStatisticsEnabled(boolean enabled) {
                    instancesEnabled.set(enabled);
                }
            };
        }
        return mbean;
    }

    @Override
    public void eventConnectionAccepted(EventConnection eventConnection) {
        concurrent.inc();
        connections.mark();
        // Checked once per accepted connection; changing the flag later does not start or stop
        // statistics on connections already open.
        if (instancesEnabled.get()) {
            eventConnection.startStatistics();
        }
    }

    @Override
    public void eventConnectionClosed(EventConnection eventConnection) {
        // Only the aggregate counter and meter change here; no per-connection statistics are
        // stopped.
        concurrent.dec();
        disconnections.mark();
    }


}
