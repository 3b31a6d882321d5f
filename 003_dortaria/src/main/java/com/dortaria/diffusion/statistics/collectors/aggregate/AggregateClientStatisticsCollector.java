/*
 * Counts server client connections by listening to server connection events and publishing the
 * tallies as metrics under "server.clients". start registers the collector as a listener and
 * registers its metrics, and stop undoes both. In between, clientConnected and clientClosed move a
 * connection/disconnection meter pair, a live counter, a running maximum and per-connection-type
 * counters. The maximum lives in an AtomicLong that a gauge reads. A flag, also settable through
 * the lazily built management bean, decides whether each newly connected client starts its own
 * statistics.
 */
package com.dortaria.diffusion.statistics.collectors.aggregate;

import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.AggregateStatisticsCollector;
import com.dortaria.diffusion.utils.EscapeChars;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;

/**
 * Server clients statistics.
 *
 */
public class AggregateClientStatisticsCollector extends DefaultClientListener implements
    AggregateStatisticsCollector {
    /**
     * Prefix for the fixed metric names this collector registers; per-type names come from
     * TYPE_FORMAT, which repeats the same prefix.
     */
    private static final String NAME = "server.clients";

    /** Count format. */
    private static final String TYPE_FORMAT = "server.clients.types.%s.count";

    /** Server event manager for connections. */
    private final ServerEventManager serverEventManager;

    /** Metrics registry. */
    private final MetricRegistry registry;

    /** Connection count. */
    private final Meter connections = new Meter();

    /** Disconnection count. */
    private final Meter disconnections = new Meter();

    /** Concurrent statistics. */
    private final Counter concurrent = new Counter();

    /** Max clients. */
    private final Gauge<Long> concurrentMax;

    /** Max value. */
    private final AtomicLong concurrentMaxCount = new AtomicLong(0);

    /** Client types by connection type. */
    private final
    ConcurrentMap<ConnectionType, Counter> connectionTypes = new ConcurrentHashMap<>();

    /** Management bean. */
    private volatile AggregateStatisticsMBean mbean;

    /** Instances enabled. */
    @GuardedBy("this")
    private volatile boolean instanceStatisticsEnabled;

    /**
     * Constructor.
     *
     * @param serverEventManager
     * @param registry
     * @param instancesEnabled
     */
    public AggregateClientStatisticsCollector(
        ServerEventManager serverEventManager,
        MetricRegistry registry,
        boolean instancesEnabled) {

        this.serverEventManager = serverEventManager;
        this.registry = registry;
        this.instanceStatisticsEnabled = instancesEnabled;

        // The gauge holds no value of its own; each read returns the current maximum, so it stays
        // current without being re-registered.
        concurrentMax = new Gauge<Long>() {
            @Override
            public Long getValue() {
                return concurrentMaxCount.get();
            }
        };
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void start() {
        // The listener goes in first, then the fixed metrics. The loop below only finds entries
        // after an earlier start/stop cycle, because a type is added on its first connection and
        // registered at that moment by getConnectionCounter; re-registering here restores the
        // names that stop removed.
        serverEventManager.addListener(this, null, -1);

        registry.register(
            NAME + ".concurrent",
            concurrent);
        registry.register(
            NAME + ".concurrent_max",
            concurrentMax);
        registry.register(
            NAME + ".connections",
            connections);
        registry.register(
            NAME + ".disconnections",
            disconnections);

        for (Map.Entry<ConnectionType, Counter> entry : connectionTypes.entrySet()) {
            String name = String.format(
                TYPE_FORMAT,
                getDisplayName(entry.getKey()));
            registry.register(
                name,
                entry.getValue());
        }
    }

    @Override
    public void stop() {
        // Removes the same names start registered, including each per-type counter, but keeps the
        // counters and the map, so a later start republishes the accumulated counts.
        serverEventManager.removeListener(this);

        registry.remove(NAME + ".concurrent");
        registry.remove(NAME + ".concurrent_max");

        registry.remove(NAME + ".connections");
        registry.remove(NAME + ".disconnections");

        for (Map.Entry<ConnectionType, Counter> entry : connectionTypes.entrySet()) {
            String name = String.format(
                TYPE_FORMAT,
                getDisplayName(entry.getKey()));
            registry.remove(name);
        }
    }

    @Override
    public AggregateStatisticsMBean getMBean() {
        // Built on first call and reused; its flag methods read and write this collector's own
        // field, which clientConnected consults.
        if (mbean == null) {
            mbean = new AggregateStatisticsMBean() {
                @Override
                public String getManagementType() {
                    return "Statistics";
                }

                @Override
                public String getManagementName() {
                    return "Aggregate Client Statistics";
                }

                @Override
                public boolean isInstanceStatisticsEnabled() {
                    return instanceStatisticsEnabled;
                }

                @Override
                public void setInstanceStatisticsEnabled(boolean enabled) {
                    // Locks the outer collector, matching the field's GuardedBy annotation;
                    // readers rely on the field being volatile instead.
                    synchronized (AggregateClientStatisticsCollector.this) {
                        instanceStatisticsEnabled = enabled;
                    }
                }
            };
        }
        return mbean;
    }

    @Override
    public void clientConnected(Client client) {
        Counter connectionCount = getConnectionCounter(client);
        connectionCount.inc();
        connections.mark();
        concurrent.inc();
        long count = concurrent.getCount();
        long max = concurrentMaxCount.get();
        // Raises the maximum without a lock. Example: count 5, max 4, so CAS(4,5) succeeds and the
        // loop ends; if another thread set the max to 6 first, the CAS fails, max is re-read as 6,
        // 5 > 6 is false and 6 is kept.
        while (count > max && !concurrentMaxCount.compareAndSet(max, count)) {
            max = concurrentMaxCount.get();
        }
        // Read once per connection, so toggling the flag later does not affect clients already
        // connected.
        if (instanceStatisticsEnabled) {
            client.startStatistics();
        }
    }

    @Override
    public void clientClosed(Client client) {
        // Only the overall live count moves down; the per-type counter is left as is, so it
        // tallies connections ever made with that type. stopStatistics is called whether or not
        // statistics were started for this client.
        concurrent.dec();
        disconnections.mark();
        client.stopStatistics();
    }

    /**
     * Fast path returns the stored counter. On a miss, putIfAbsent picks which thread's new
     * counter wins; only the winner registers it under the type's metric name and returns it, and
     * a loser falls through to get, which returns the winner's counter. Example: two first clients
     * of one type race, both build counters, one is stored and registered, and both increment that
     * one.
     */
    Counter getConnectionCounter(Client client) {
        ConnectionType connectionType = client.getConnectionType();
        if (!connectionTypes.containsKey(connectionType)) {
            Counter counter = new Counter();
            if (connectionTypes.putIfAbsent(connectionType, counter) == null) {
                String name = String.format(
                    TYPE_FORMAT,
                    getDisplayName(connectionType));
                registry.register(name, counter);
                return counter;
            }
        }
        return connectionTypes.get(connectionType);
    }

    /**
     * @param connectionType
     * @return display name escaped for use in paths
     */
    String getDisplayName(ConnectionType connectionType) {
        // Requires a non-empty display name, since charAt(0) throws on an empty string. Only a
        // leading '.' is replaced by EscapeChars.urlEncode's encoding of it, so the name does not
        // open with the dot that separates segments in these metric names; e.g. ".x" becomes the
        // encoded dot followed by "x".
        String result = connectionType.getDisplayName();
        char ch = result.charAt(0);
        if (ch == '.') {
            /*
            Escapes just the leading '.'.
             */
            return EscapeChars.urlEncode(ch) + result.substring(1);
        } else {
            return result;
        }
    }

}
