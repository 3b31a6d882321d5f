package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MetricSampleCollectionImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

/**
 * Answers metrics requests from the samples of this server's Prometheus collector registry.
 *
 */
@ThreadSafe
public class PrometheusMetricsServicesImpl implements PrometheusMetricsServices {

    private final CollectorRegistry theRegistry;
    private final ServerConfig theServerConfig;

    /**
     * Constructor.
     *
     * @param registry      The prometheus collector registry
     * @param serverConfig  The server's config
     */
    public PrometheusMetricsServicesImpl(CollectorRegistry registry, ServerConfig serverConfig) {
        theRegistry = registry;
        theServerConfig = serverConfig;
    }

    /**
     * A request that names another server fails with CLUSTER_ROUTING. Every metric is selected
     * when the request names none and has no pattern; otherwise a metric is selected when it is
     * named or its name matches the pattern.
     */
    @Override
    public CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request) {
        if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER &&
            !request.getServer().equals(serverName())) {
            return error(ErrorReason.CLUSTER_ROUTING);
        }
        final Pattern pattern = request.getPatternFilter();
        final boolean all = request.getFilters().isEmpty() && pattern == null;
        final List<MetricSampleCollectionImpl> collections = new ArrayList<>();
        for (Collector.MetricFamilySamples family : Collections.list(theRegistry.metricFamilySamples())) {
            if (all || request.getFilters().contains(family.name) ||
                pattern != null && pattern.matcher(family.name).matches()) {
                final List<MetricSample> samples = new ArrayList<>(family.samples.size());
                for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                    samples.add(new Sample(sample));
                }
                collections.add(new MetricSampleCollectionImpl(
                    family.name, family.unit, MetricType.valueOf(family.type.name()), samples));
            }
        }
        return CompletableFuture.completedFuture(new MetricsResultImpl(
            Collections.singletonMap(serverName(), new MetricSampleCollectionList(collections))));
    }

    @Override
    public boolean isClusteredService() {
        return false;
    }

    /**
     * @return the name of this server
     */
    protected final String serverName() {
        return theServerConfig.getServerName();
    }

    /**
     * @param reason the reason of the failure
     * @param <T> the type of the result
     * @return a future that has already failed with the reason
     */
    protected static <T> CompletableFuture<T> error(ErrorReason reason) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(new ErrorReasonException(reason));
        return result;
    }

    /**
     * A Prometheus sample, as a metric sample.
     */
    private static final class Sample implements MetricSample {
        private final Collector.MetricFamilySamples.Sample theSample;

        Sample(Collector.MetricFamilySamples.Sample sample) {
            theSample = sample;
        }

        @Override
        public List<String> getLabelNames() {
            return theSample.labelNames;
        }

        @Override
        public List<String> getLabelValues() {
            return theSample.labelValues;
        }

        @Override
        public double getValue() {
            return theSample.value;
        }
    }
}
