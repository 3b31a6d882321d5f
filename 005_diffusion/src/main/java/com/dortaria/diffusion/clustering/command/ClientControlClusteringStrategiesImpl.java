/*
 * Forwards client control commands from this server to peers in a cluster. Single-session requests
 * look up the UUID of the server holding the session, fetch that peer's connection from the
 * connection manager and send through the peer's service locator. An unmapped session or a missing
 * connection ends in a fixed, already-completed result. Queries that count or fetch sessions go to
 * every current peer at once and combine only the replies that succeed without errors. The
 * connection manager arrives through its setter after construction and is used without a null
 * check, so it must be set before any invoke method runs.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.services.clustering.ClientControlClusteringStrategies;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * An object that describes client control clustering strategies.
 */
@ThreadSafe
public final class ClientControlClusteringStrategiesImpl implements
    ClientControlClusteringStrategies, NeedsClusterPeerConnectionManager {

    /**
     * One shared, already-completed future returned for every negative answer from the generic
     * invokeOnPeer, so no new future is built per call.
     */
    private static final CompletableFuture<Boolean> FALSE =
        CompletableFuture.completedFuture(Boolean.FALSE);

    private static final CompletableFuture<GetSessionPropertiesResult>
    NO_SUCH_SESSION_FUTURE = CompletableFuture.completedFuture(
        GetSessionPropertiesResult.NO_SUCH_SESSION);

    /**
     * Built once and shared, so every failed set request for an unknown session or an unreachable
     * peer gets this same future, failed with NoSuchSessionException.
     */
    private static final CompletableFuture<SetSessionPropertiesResult>
    FAILED_SET_SESSION = exceptionallyCompletedFuture(
        new NoSuchSessionException("No such session."));

    private final ClusterSessionToServerMapping clusterSessionToServerMapping;
    /**
     * Volatile so that a manager set on one thread is seen by threads that later invoke commands.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    public ClientControlClusteringStrategiesImpl(
        ClusterSessionToServerMapping clusterSessionToServerMapping) {
        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
    }

    @Override
    public void setClusterPeerConnectionManager(
        ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Gives true only when the peer's reply completes normally; an unmapped session, a missing
     * connection or a failed send all give false, and the Void reply itself is discarded.
     */
    @Override
    public <C extends AbstractSessionIdRequest> CompletableFuture<Boolean>
    invokeOnPeer(
        ServiceDefinition<C, Void> service,
        C command) {
        String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            // no peer has a record of a session with the given ID
            return FALSE;
        }
        ClusterPeerConnection clusterPeerConnection =
            clusterPeerConnectionManager.getConnection(uuid);
        if (clusterPeerConnection == null) {
            // the connection to the peer with the given UUID does not exist
            return FALSE;
        }
        ServiceLocator serviceLocator =
            clusterPeerConnection.getServiceLocator();
        // Any failure from the peer is turned into false, so callers never see this future
        // complete exceptionally.
        return serviceLocator.obtainService(service).sendCommand(command)
            .thenApply(r -> true)
            .exceptionally(t -> false);
    }

    @Override
    public CompletableFuture<GetSessionPropertiesResult>
    invokeOnPeer(
        GetSessionPropertiesRequest command) {
        String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            // no peer has a record of a session with the given ID
            return NO_SUCH_SESSION_FUTURE;
        }
        ClusterPeerConnection clusterPeerConnection =
            clusterPeerConnectionManager.getConnection(uuid);
        if (clusterPeerConnection == null) {
            // the connection to the peer with the given UUID does not exist
            return NO_SUCH_SESSION_FUTURE;
        }

        ServiceLocator serviceLocator =
            clusterPeerConnection.getServiceLocator();

        // Failures from the peer become NO_SUCH_SESSION instead of an exception, matching the
        // result for a session no peer holds.
        return serviceLocator
            .obtainService(CommonServices.GET_SESSION_PROPERTIES)
            .sendCommand(command)
            .exceptionally(x -> GetSessionPropertiesResult.NO_SUCH_SESSION);
    }

    @Override
    public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(
        SetSessionPropertiesRequest command) {
        String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            // no peer has a record of a session with the given ID
            return FAILED_SET_SESSION;
        }
        ClusterPeerConnection clusterPeerConnection =
            clusterPeerConnectionManager.getConnection(uuid);
        if (clusterPeerConnection == null) {
            // the connection to the peer with the given UUID does not exist
            return FAILED_SET_SESSION;
        }

        ServiceLocator serviceLocator =
            clusterPeerConnection.getServiceLocator();

        // Unlike the get request, no failure mapping is applied here, so an error on the peer
        // reaches the caller as an exceptional completion.
        return serviceLocator
            .obtainService(CommonServices.SET_SESSION_PROPERTIES)
            .sendCommand(command);
    }

    private static CompletableFuture<SetSessionPropertiesResult>
    exceptionallyCompletedFuture(Throwable throwable) {
        CompletableFuture<SetSessionPropertiesResult> ret =
            new CompletableFuture<>();
        ret.completeExceptionally(throwable);
        return ret;
    }

    @Override
    public <C> CompletableFuture<Integer> invokeOnPeers(
        ServiceDefinition<C, CountOrParserErrors> service, C command) {
        // Commands are sent to all peers before any reply is awaited, so the peers work in
        // parallel.
        List<CompletableFuture<CountOrParserErrors>> results =
            clusterPeerConnectionManager.getPeerConnections().stream()
                .map(ClusterPeerConnection::getServiceLocator)
                .map(locator -> locator.obtainService(service))
                .map(s -> s.sendCommand(command))
                .collect(Collectors.toList());
        // allOf fails if any peer fails, so exceptionally(null) lets thenApply still run; by then
        // every future is done, and failed ones are filtered out before join, which would
        // otherwise throw. Example: three peers reply with counts 2 and 5 and one failure, giving
        // 7; with no peers, allOf completes at once and the sum is 0.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture[0]))
            .exceptionally(x -> null)
            .thenApply(v -> results.stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(CountOrParserErrors::hasErrors))
                .mapToInt(CountOrParserErrors::getCount)
                .sum());
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery request, SessionFetchQueryResult.Merger merger) {
        // The start time is set once, so every peer receives the same request.
        SessionFetchQuery requestWithStartTime = request.withStartTime();
        List<CompletableFuture<SessionFetchQueryResult>> results =
            clusterPeerConnectionManager.getPeerConnections().stream()
                .map(ClusterPeerConnection::getServiceLocator)
                .map(locator ->
                    locator.obtainService(CommonServices.SESSION_FETCH))
                .map(s -> s.sendCommand(requestWithStartTime))
                .collect(Collectors.toList());

        // Same fan-out and failure handling as the count query; successful, error-free replies are
        // folded with the merger starting from EMPTY_SESSION_FETCH_RESULT, which is also the
        // result when no reply qualifies.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture[0]))
            .exceptionally(x -> null)
            .thenApply(v -> results.stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(SessionFetchQueryResult::hasErrors))
                .reduce(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT, merger));
    }

    /**
     * Local helper that negates a predicate, used to drop failed or error-bearing replies in the
     * streams above.
     */
    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }
}
