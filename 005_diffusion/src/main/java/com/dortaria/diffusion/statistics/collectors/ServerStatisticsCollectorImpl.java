/*
 * Registers the server-wide statistics on start and removes them on stop. Start asks the session
 * and topic metrics to register their server metrics. It then adds two byte counters under the
 * "network" entity and exposes the network statistics as a management bean. Stop undoes the same
 * steps in reverse order, removing by the same entity, map and type name that start used.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.io.nio.NetworkStatisticsCollectorImpl;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.metrics.NetworkMetricsMXBean;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ServerStatisticsCollector} that registers the server-wide metrics:
 * the unfiltered session and topic metrics, and the network metrics as the
 * "inbound_bytes" and "outbound_bytes" metrics of the "network" entity.
 */
@ThreadSafe
public final class ServerStatisticsCollectorImpl implements ServerStatisticsCollector {

    private static final String NETWORK_ENTITY_CLASS = "network";
    private static final String NETWORK_JMX_TYPE = "NetworkMetrics";

    private final SessionMetricsImpl theSessionMetrics;
    private final TopicMetricsImpl theTopicMetrics;
    private final NetworkStatisticsCollectorImpl theNetworkStatistics;
    private final MeasuredEntityName theNetworkEntity =
        MeasuredEntityName.createMeasuredEntityName(NETWORK_ENTITY_CLASS);
    /**
     * Filled once in the constructor and never changed, so addLongMetrics and removeLongMetrics
     * get the same two metric names.
     */
    private final Map<String, LongMetric> theNetworkMetrics = new HashMap<>();

    /**
     * Constructor.
     *
     * @param sessionMetrics the server's session metrics
     * @param topicMetrics the server's topic metrics
     * @param networkStatistics the server's network statistics
     */
    public ServerStatisticsCollectorImpl(
        SessionMetricsImpl sessionMetrics,
        TopicMetricsImpl topicMetrics,
        NetworkStatisticsCollectorImpl networkStatistics) {
        theSessionMetrics = sessionMetrics;
        theTopicMetrics = topicMetrics;
        theNetworkStatistics = networkStatistics;
        // These are method references, not copied counts, so each read of the metric asks the
        // network statistics for its current value.
        theNetworkMetrics.put("inbound_bytes", networkStatistics::getInboundBytes);
        theNetworkMetrics.put("outbound_bytes", networkStatistics::getOutboundBytes);
    }

    @Override
    public void start(DiffusionMetricRegistry metricRegistry, ManagementService management) {
        theSessionMetrics.registerServerMetrics(metricRegistry, management);
        theTopicMetrics.registerServerMetrics(metricRegistry, management);
        metricRegistry.addLongMetrics(theNetworkEntity, theNetworkMetrics);
        // Registered under NETWORK_JMX_TYPE, the name that stop later passes to unregister.
        management.register(
            theNetworkStatistics, NetworkMetricsMXBean.class, NETWORK_JMX_TYPE);
    }

    @Override
    public void stop(DiffusionMetricRegistry metricRegistry, ManagementService management) {
        // Teardown runs in the reverse of start's order: the management bean first, then the
        // network metrics, then the topic and session metrics.
        management.unregister(NETWORK_JMX_TYPE);
        metricRegistry.removeLongMetrics(theNetworkEntity, theNetworkMetrics);
        theTopicMetrics.unregisterServerMetrics(metricRegistry, management);
        theSessionMetrics.unregisterServerMetrics(metricRegistry, management);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
