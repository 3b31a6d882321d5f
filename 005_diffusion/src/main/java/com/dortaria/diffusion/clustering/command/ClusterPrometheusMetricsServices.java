/*
 * Answers Prometheus metrics requests across a cluster by scoping each request down to a single
 * server before sending it anywhere. A request for this server is answered locally. A request
 * naming another server goes to the matching peer, or fails with CLUSTER_ROUTING if none matches.
 * Any other request type fans out to every peer plus the local server, and the results are merged
 * into one map keyed by server name. The connection manager is injected through a setter and must
 * be set before any cluster-wide or named fetch.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.client.CollectorRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Services for a clustered implementation, exposing metrics for a prometheus metrics request.
 *
 */
@ThreadSafe
public final class ClusterPrometheusMetricsServices
    extends PrometheusMetricsServicesImpl
    implements NeedsClusterPeerConnectionManager {

    /**
     * Volatile because the setter writes it after construction while request threads read it.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Constructor.
     *
     * @param registry      The prometheus collector registry
     * @param serverConfig  The server's config
     */
    public ClusterPrometheusMetricsServices(CollectorRegistry registry, ServerConfig serverConfig) {
        super(registry, serverConfig);
    }

    @Override
    public CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request) {

        // The server is cleared and the type forced to CURRENT_SERVER, so each receiver reports
        // only its own metrics. Without this, a cluster-wide request forwarded to a peer would fan
        // out again from that peer.
        final SerializableMetricsRequest localRequest =
            new SerializableMetricsRequest(
                request.getFilters(),
                request.getPatternFilter(),
                null,
                SerializableMetricsRequest.RequestType.CURRENT_SERVER);

        // Local requests go to the superclass with the scoped request, not the original one.
        if (isForCurrentServer(request)) {

            return super.fetchMetrics(localRequest);
        }

        if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER) {

            // Only peer connections are searched, because the local-server case was already
            // handled above.
            return clusterPeerConnectionManager
                .getPeerConnections()
                .stream()
                .filter(p -> p.getPeerClusterMember().getServerName().equals(request.getServer()))
                .findAny()
                .map(peer -> fetchMetricsFromPeer(localRequest, peer))
                .orElse(error(ErrorReason.CLUSTER_ROUTING));
        }
        else {

            // Peer futures come first and the local future is added last. The local one is created
            // while building the list, so all requests run in parallel.
            final List<CompletableFuture<MetricsResultImpl>> allMetricFutures =
                Streams.concat(
                    clusterPeerConnectionManager
                        .getPeerConnections()
                        .stream()
                        .map(peerConnection -> fetchMetricsFromPeer(localRequest, peerConnection)),
                    Stream.of(super.fetchMetrics(localRequest)))
                    .collect(Collectors.toList());

            // If any single future fails, allOf fails, so the returned future completes
            // exceptionally and assembleResult never runs.
            return
                CompletableFuture.allOf(allMetricFutures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> assembleResult(allMetricFutures));
        }
    }

    @Override
    public boolean isClusteredService() {
        // Always true, marking these metrics as cluster-aware.
        return true;
    }

    private boolean isForCurrentServer(SerializableMetricsRequest request) {
        // && binds tighter than ||, so this reads as CURRENT_SERVER, or NAMED_SERVER whose name
        // equals this server's name.
        return request.requestType() == SerializableMetricsRequest.RequestType.CURRENT_SERVER ||
            request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER &&
                request.getServer().equals(serverName());
    }

    /**
     * Called only after every future has completed, so join returns at once. Each result is
     * expected to hold samples for exactly one server, because each was fetched with a
     * CURRENT_SERVER request.
     */
    private static MetricsResultImpl assembleResult(List<CompletableFuture<MetricsResultImpl>> futuresList) {
        final Map<String, MetricSampleCollectionList> metrics = new HashMap<>();
        for (CompletableFuture<MetricsResultImpl> resultFuture : futuresList) {
            MetricsResultImpl result = resultFuture.join();
            assert result.getServerNames().size() == 1;
            // Only the first entry is taken; the assert above is what checks that there is exactly
            // one.
            final Map.Entry<String, MetricSampleCollectionList> entry =
                result.samplesByServer().entrySet().iterator().next();
            // Keyed by the server name the result reports. For example, peers A and B plus local C
            // give a map with keys A, B and C, and a repeated name would overwrite the earlier
            // entry.
            metrics.put(entry.getKey(), entry.getValue());
        }
        return new MetricsResultImpl(metrics);
    }

    private static CompletableFuture<MetricsResultImpl> fetchMetricsFromPeer(
        SerializableMetricsRequest peerRequest, ClusterPeerConnection peerConnection) {

        // The explicit type arguments fix the request and response types for the GET_METRICS
        // lookup.
        return peerConnection.getServiceLocator()
            .<SerializableMetricsRequest, MetricsResultImpl>obtainService(CommonServices.GET_METRICS)
            .sendCommand(peerRequest);
    }
}
