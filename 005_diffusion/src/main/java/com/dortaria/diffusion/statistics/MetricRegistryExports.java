package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.picocontainer.Startable;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import net.jcip.annotations.ThreadSafe;

/**
 * The metrics of the {@link DiffusionMetricRegistry} to Prometheus: a collector, registered with the
 * Prometheus registry while started, that reads the registered metrics each time it is collected.
 * Each metric is a gauge named {@code diffusion_<entity class>_<metric name>} (for example the open
 * sessions of the server are {@code diffusion_sessions_open}); the entity's dimensions are the labels
 * of its sample. Metrics registered with
 * {@link DiffusionMetricRegistry.RegistrationOptions#DONT_EXPORT_TO_PROMETHEUS} are left out.
 */
@ThreadSafe
public final class MetricRegistryExports extends Collector implements Startable {

    private static final String PREFIX = "diffusion_";

    private final CollectorRegistry theCollectorRegistry;
    private final DiffusionMetricRegistry theMetricRegistry;

    /**
     * Constructor.
     *
     * @param collectorRegistry the Prometheus registry to collect the metrics into
     * @param metricRegistry the registry of the metrics
     */
    public MetricRegistryExports(CollectorRegistry collectorRegistry, DiffusionMetricRegistry metricRegistry) {
        theCollectorRegistry = collectorRegistry;
        theMetricRegistry = metricRegistry;
    }

    @Override
    public void start() {
        theCollectorRegistry.register(this);
    }

    @Override
    public void stop() {
        theCollectorRegistry.unregister(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        final Map<String, List<MetricFamilySamples.Sample>> families = new TreeMap<>();
        for (Map.Entry<MeasuredEntityName, Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>>
            entry : theMetricRegistry.getRegisteredMetrics().entrySet()) {
            if (entry.getValue().getFirst() == DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS) {
                continue;
            }
            final MeasuredEntityName entity = entry.getKey();
            final List<String> labelNames = entity.getDimensionLabels().stream()
                .map(Collector::sanitizeMetricName).collect(Collectors.toList());
            final List<String> labelValues = entity.getDimensionValues().stream()
                .map(v -> Objects.toString(v, "")).collect(Collectors.toList());
            entry.getValue().getSecond().forEach((metric, value) -> {
                final String name = sanitizeMetricName(PREFIX + entity.getEntityClass() + "_" + metric);
                families.computeIfAbsent(name, n -> new ArrayList<>()).add(
                    new MetricFamilySamples.Sample(name, labelNames, labelValues, value.longValue()));
            });
        }
        final List<MetricFamilySamples> result = new ArrayList<>(families.size());
        families.forEach((name, samples) -> result.add(new MetricFamilySamples(name, Type.GAUGE, name, samples)));
        return result;
    }
}
