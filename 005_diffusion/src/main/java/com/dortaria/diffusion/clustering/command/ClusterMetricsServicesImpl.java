/*
 * Serves entity-class metric requests for a cluster by choosing between local metrics and a
 * request forwarded to one named peer. A request with no server name, or naming this server, is
 * answered by the superclass's local metrics. Otherwise the peer with that server name is found
 * among the manager's connections and the request is sent to it. If no peer matches, the call
 * returns a future that has already failed with CLUSTER_ROUTING.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides access to metric information in a cluster.
 *
 */
@ThreadSafe
public class ClusterMetricsServicesImpl extends MetricsServicesImpl implements NeedsClusterPeerConnectionManager {

    /**
     * Volatile because it is set through the setter after construction and read on request
     * threads; it must be set before a non-local fetch.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Constructor.
     *
     * @param serverConfig   The server's config
     * @param collator The metrics collator
     */
    public ClusterMetricsServicesImpl(ServerConfig serverConfig, MeasuredEntityClassMetricsCollator collator) {
        super(serverConfig, collator);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(Object session,
                                                                      MeasuredEntityClassMetricsRequest request) {
        // A null server name is treated the same as the local name, so such a request never goes
        // to the cluster.
        if (request.getServerName() == null ||
                request.getServerName().equals(getLocalServerName())) {

            // Only the metrics class is passed on; the local lookup ignores the rest of the
            // request.
            return super.getLocalMetrics(request.getMetricsClass());
        }

        // Matching is by exact server name equality, and findAny means that if two connections
        // share a name, either one may be chosen.
        final Optional<ClusterPeerConnection> peer =
                clusterPeerConnectionManager
                        .getConnections()
                        .stream()
                        .filter(p -> p.getPeerClusterMember().getServerName().equals(request.getServerName()))
                        .findAny();

        if (peer.isPresent()) {
            // The unchanged request is forwarded, and the peer's future is returned directly, so
            // its outcome (value or failure) reaches the caller as is.
            return peer.get()
                    .getServiceLocator()
                    .obtainService(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS)
                    .sendCommand(request);
        }

        // No connection matched, for example a request for server B when B is not connected. The
        // caller gets a failed future rather than an exception thrown from this method.
        CompletableFuture<MeasuredEntityClassMetrics> future = new CompletableFuture<>();
        future.completeExceptionally(new ErrorReasonException(ErrorReason.CLUSTER_ROUTING));

        return future;
    }
}
