package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongAdderMetric;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The metrics of a remote server: the number of bytes received from it,
 * registered in the metric registry as the "bytes" metric of the
 * "remote_server" entity of the server's name.
 */
@ThreadSafe
public final class RemoteServerMetricsImpl implements RemoteServerRegisterableMetrics {

    private static final String ENTITY_CLASS = "remote_server";

    private final LongAdderMetric theBytes = new LongAdderMetric();
    private final MeasuredEntityName theEntity;
    private final Map<String, LongMetric> theMetrics;
    private final DiffusionMetricRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param serverName the name of the remote server
     * @param registry the metric registry
     * @param management the management service; not used, the metrics are
     *        published through the registry
     */
    public RemoteServerMetricsImpl(
        String serverName,
        DiffusionMetricRegistry registry,
        ManagementService management) {
        theEntity = MeasuredEntityName.createMeasuredEntityName(ENTITY_CLASS).dimension("server", serverName);
        theMetrics = Collections.singletonMap("bytes", theBytes);
        theRegistry = registry;
    }

    @Override
    public void addBytes(long messageSize) {
        theBytes.add(messageSize);
    }

    @Override
    public void register() {
        theRegistry.addLongMetrics(theEntity, theMetrics);
    }

    @Override
    public void unregister() {
        theRegistry.removeLongMetrics(theEntity, theMetrics);
    }
}
