/*
 * Answers a JMX fetch request by sending it to one or more cluster members and gathering their
 * replies into a single response keyed by server name. sendProxyRequests picks the connections:
 * all of them for a clustered request, otherwise only the local one. fetchJmxValues waits for
 * every reply and records either the value or an error reason per member. The connection manager
 * is injected through a setter after construction and must be set before any fetch.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.jmx.JmxServices;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ClusterJmxServicesImpl implements JmxServices, NeedsClusterPeerConnectionManager {

    /**
     * Volatile because it is written by the setter and read by request threads, and it is not
     * final because it is supplied after construction.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    @Override
    public CompletableFuture<JmxFetchResponse> fetchJmxValues(Object session, JmxFetchRequest command) {
        // Requests go out immediately, before any waiting, so members are queried in parallel.
        Map<String, CompletableFuture<JmxFetchResponse>> fetchRequests = sendProxyRequests(command);
        CompletableFuture<JmxFetchResponse> finalResult = new CompletableFuture<>();
        // whenComplete fires once every future has finished, whether normally or exceptionally, so
        // the join calls below never block.
        CompletableFuture.allOf(
                fetchRequests.values().toArray(new CompletableFuture[0])).whenComplete((re, ex) -> {
            JmxFetchResponse response = new JmxFetchResponse();
            fetchRequests.forEach((key, cf) -> {
                try {
                    // join throws CompletionException for a future that failed, which lets one bad
                    // member be recorded without failing the whole response.
                    JmxFetchResponse remoteResponse = cf.join();
                    try {
                        // The remote reply may itself carry an error. getUniqueValue then throws
                        // ErrorReasonException, and that member's reason is recorded instead of a
                        // value.
                        response.put(key, remoteResponse.getUniqueValue());
                    }
                    catch (ErrorReasonException remoteFailureEx) {
                        response.put(key, remoteFailureEx.getErrorReason());
                    }
                }
                catch (CompletionException unknownTransportEx) {
                    // Any failure of the future itself maps to COMMUNICATION_FAILURE. For example,
                    // if members A and B are queried and B's transport fails, the response is {A:
                    // value, B: COMMUNICATION_FAILURE}.
                    response.put(key, ErrorReason.COMMUNICATION_FAILURE);
                }
            });
            finalResult.complete(response);
        });
        return finalResult;
    }

    private Map<String, CompletableFuture<JmxFetchResponse>> sendProxyRequests(JmxFetchRequest command) {
        Stream<ClusterPeerConnection> connections = command.isClustered()
                ? clusterPeerConnectionManager.getConnections().stream()
                : Stream.of(clusterPeerConnectionManager.getLocalConnection());
        // Keys are server names, so two connections reporting the same server name would make
        // Collectors.toMap throw IllegalStateException.
        return connections.collect(
                Collectors.toMap(
                        connection -> connection.getPeerClusterMember().getServerName(),
                        connection ->
                                connection
                                        .getServiceLocator()
                                        .obtainService(CommonServices.FETCH_JMX_VALUES)
                                        .sendCommand(command)
                )
        );
    }
}
