/*
 * Tests that the Prometheus metrics service answers requests from the collector registry it is
 * given, files the result under the server name from the server config, and refuses a request that
 * names another server with a cluster routing error. A request selects metric families either by a
 * name pattern or by an exact set of names. One registry and one service instance serve all four
 * requests, so each request sees the same three metrics.
 */
package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest.RequestType;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Metrics requests answered from the server's Prometheus registry, selected by name or pattern,
 * for this server alone.
 */
class PrometheusMetricsServicesImplTest {

    @Test
    void answersTheRegisteredMetricsThatARequestSelects() throws Exception {
        // A fresh registry rather than the process-wide default, so the results depend only on the
        // three metrics registered below.
        final CollectorRegistry registry = new CollectorRegistry();
        // A labelled counter with one child, service=subscribe, raised by 3; the assertions below
        // expect that label name, that label value and 3.0.
        Counter.build("diffusion_requests", "requests").labelNames("service").register(registry)
            .labels("subscribe").inc(3);
        Gauge.build("diffusion_sessions", "sessions").register(registry).set(2);
        // Registered but outside the diffusion_ prefix, so the pattern request must leave it out
        // and only the name request returns it.
        Gauge.build("jvm_threads", "threads").register(registry).set(7);
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("prometheus-test");
        // The name set here becomes the only key of every result's samplesByServer map.
        final PrometheusMetricsServices services = new PrometheusMetricsServicesImpl(registry, serverConfig);

        // An empty name set with a pattern, so the pattern alone selects: it matches
        // diffusion_requests and diffusion_sessions but not jvm_threads. The server name argument
        // is null because CURRENT_SERVER does not name one.
        final MetricsResultImpl byPattern = services.fetchMetrics(new SerializableMetricsRequest(
            Set.of(), Pattern.compile("diffusion_.*"), null, RequestType.CURRENT_SERVER)).get();
        assertEquals(Set.of("prometheus-test"), byPattern.getServerNames());
        final List<? extends MetricSampleCollection> collections =
            byPattern.samplesByServer().get("prometheus-test");
        assertEquals(Set.of("diffusion_requests", "diffusion_sessions"),
            collections.stream().map(MetricSampleCollection::getName).collect(Collectors.toSet()));
        // The test does not rely on the order of the collections, so the counter is found by name
        // rather than by position.
        final MetricSampleCollection requests = collections.stream()
            .filter(c -> c.getName().equals("diffusion_requests")).findFirst().get();
        assertEquals(MetricType.COUNTER, requests.getType());
        // The first sample of the counter is expected to carry the increment together with its
        // label pair.
        final MetricSample total = requests.getSamples().get(0);
        assertEquals(List.of("service"), total.getLabelNames());
        assertEquals(List.of("subscribe"), total.getLabelValues());
        assertEquals(3.0, total.getValue());

        // With a null pattern, the one-element name set selects by exact name and returns
        // jvm_threads, which the pattern request left out.
        final MetricsResultImpl byName = services.fetchMetrics(new SerializableMetricsRequest(
            Set.of("jvm_threads"), null, null, RequestType.CURRENT_SERVER)).get();
        final MetricSampleCollection threads = byName.samplesByServer().get("prometheus-test").get(0);
        // Exactly one collection, the gauge, whose single sample holds the value 7 set above.
        assertEquals(1, byName.samplesByServer().get("prometheus-test").size());
        assertEquals(MetricType.GAUGE, threads.getType());
        assertEquals(7.0, threads.getSamples().get(0).getValue());

        // A request naming this server is answered; one naming another fails as in a cluster
        assertEquals(Set.of("prometheus-test"), services.fetchMetrics(new SerializableMetricsRequest(
            Set.of(), null, "prometheus-test", RequestType.NAMED_SERVER)).get().getServerNames());
        // get() wraps the failure in an ExecutionException, so the error reason is read from its
        // cause.
        final ExecutionException other = assertThrows(ExecutionException.class, () -> services.fetchMetrics(
            new SerializableMetricsRequest(Set.of(), null, "nope", RequestType.NAMED_SERVER)).get());
        assertEquals(ErrorReason.CLUSTER_ROUTING, ((ErrorReasonException) other.getCause()).getErrorReason());
    }
}
