/*
 * Carries out control-client operations on sessions held by other cluster members. Single-session
 * operations look up the session's server in the session-to-server mapping and send the command
 * over that peer's connection. When the session is unknown, its peer is not connected, or it maps
 * to this server, they answer with a fixed result or a failed future instead. Filter and fetch
 * operations fan out to every peer connection and combine the replies that succeed without errors
 * into a count or a merged result. The peer connection manager is injected after construction and
 * must be set before any operation runs.
 */
package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * An implementation of control client services strategies that forwards requests to cluster peers.
 */
@ThreadSafe
public final class ControlClientClusteringStrategiesImpl
    implements ControlClientClusteringStrategies, NeedsClusterPeerConnectionManager {

    /**
     * These shared, already-completed futures answer sessions that cannot be routed. Each is
     * created once when the class loads, so every caller receives the same future and, for the
     * failed ones, the same exception instance.
     */
    private static final CompletableFuture<Boolean> FALSE = CompletableFuture.completedFuture(false);
    private static final CompletableFuture<GetSessionPropertiesResult> NO_SUCH_SESSION_FUTURE =
        CompletableFuture.completedFuture(GetSessionPropertiesResult.NO_SUCH_SESSION);

    private static final CompletableFuture<SetSessionPropertiesResult> FAILED_SET_SESSION =
        CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));

    private static final CompletableFuture<Void> SESSION_ID_NOT_FOUND_FUTURE =
            CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));

    private final ClusterSessionToServerMapping clusterSessionToServerMapping;
    /**
     * Volatile because it is set through setClusterPeerConnectionManager after construction. It is
     * null until then.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Creates a new instance.
     *
     * @param clusterSessionToServerMapping {@link  ClusterSessionToServerMapping}
     */
    public ControlClientClusteringStrategiesImpl(ClusterSessionToServerMapping clusterSessionToServerMapping) {
        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
    }


    @Override
    public void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }

    /**
     * Answers false when the session cannot be routed to a peer; otherwise true or false according
     * to whether the peer's command succeeded. A failure on the peer becomes false rather than an
     * exceptional completion.
     */
    @Override
    public <C extends AbstractSessionIdRequest> CompletableFuture<Boolean> invokeOnPeer(
        ServiceDefinition<C, Void> service, C command) {

        final String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            return FALSE;
        }
        final ClusterPeerConnection connection = clusterPeerConnectionManager.getConnection(uuid);
        if (connection == null || connection == clusterPeerConnectionManager.getLocalConnection()) {
            return FALSE;
        }
        else {
            return connection.getServiceLocator()
                .<C, Void> obtainService(service)
                .sendCommand(command)
                .thenApply(r -> true)
                .exceptionally(t -> false);
        }
    }

    /**
     * Fails with NoSuchSessionException when no peer is found for the session. Otherwise the
     * peer's future is returned as is, including any failure.
     */
    @Override
    public CompletableFuture<Void> invokeSubscribeById(
        SubscriptionRequest request) {

        final SessionId sessionId = request.getSessionId();
        ClusterPeerConnection connection = getClusterPeerConnection(sessionId);

        if (connection == null) {
            return SESSION_ID_NOT_FOUND_FUTURE;
        }
        else {
            return connection.getServiceLocator()
                    .obtainService(CommonServices.SUBSCRIBE_CONTROL)
                    .sendCommand(request);
        }
    }

    /**
     * Same routing and failure handling as invokeSubscribeById, using the unsubscribe service.
     */
    @Override
    public CompletableFuture<Void> invokeUnsubscribeById(
        SubscriptionRequest request) {

        final SessionId sessionId = request.getSessionId();
        ClusterPeerConnection connection = getClusterPeerConnection(sessionId);

        if (connection == null) {
            return SESSION_ID_NOT_FOUND_FUTURE;
        }
        else {
            return connection.getServiceLocator()
                    .obtainService(CommonServices.UNSUBSCRIBE_CONTROL)
                    .sendCommand(request);
        }
    }

    /**
     * Same routing and failure handling as invokeSubscribeById, using the unsubscribe-all service.
     */
    @Override
    public CompletableFuture<Void> invokeUnsubscribeAllById(
        UnsubscribeAllControlRequest request) {

        final SessionId sessionId = request.getSessionId();
        ClusterPeerConnection connection = getClusterPeerConnection(sessionId);

        if (connection == null) {
            return SESSION_ID_NOT_FOUND_FUTURE;
        }
        else {
            return connection.getServiceLocator()
                    .obtainService(CommonServices.UNSUBSCRIBE_ALL_CONTROL)
                    .sendCommand(request);
        }
    }

    @Override
    public CompletableFuture<GetSelectorsResult>
        invokeGetTopicSelections(GetSelectorsRequest request) {

        final SessionId sessionId = request.getSessionId();
        ClusterPeerConnection connection = getClusterPeerConnection(sessionId);

        if (connection == null) {
            // Reuses the shared Void failed future, retyped by sessionIdNotFoundFuture.
            return sessionIdNotFoundFuture();
        }
        else {
            return connection.getServiceLocator()
                    .obtainService(CommonServices.GET_SELECTORS)
                    .sendCommand(request);
        }
    }

    /**
     * Returns null for a session with no known server, for a server with no current peer
     * connection, and for this server: it is asked only for sessions it does not hold, and its
     * local connection would run the asking service again.
     */
    private ClusterPeerConnection getClusterPeerConnection(final SessionId sessionId) {
        final String uuid = clusterSessionToServerMapping.get(sessionId);
        if (uuid == null) {
            return null;
        }
        final ClusterPeerConnection connection = clusterPeerConnectionManager.getConnection(uuid);
        // A null connection from getConnection is returned as null too, so this single comparison
        // also covers the unconnected case.
        return connection == clusterPeerConnectionManager.getLocalConnection() ? null : connection;
    }

    /**
     * Every failure comes back as NO_SUCH_SESSION, whether the session cannot be routed or the
     * peer request fails.
     */
    @Override
    public CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(
        GetSessionPropertiesRequest command) {

        final String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            return NO_SUCH_SESSION_FUTURE;
        }
        final ClusterPeerConnection connection = clusterPeerConnectionManager.getConnection(uuid);
        if (connection == null || connection == clusterPeerConnectionManager.getLocalConnection()) {
            return NO_SUCH_SESSION_FUTURE;
        }
        else {
            return connection.getServiceLocator()
                .obtainService(CommonServices.GET_SESSION_PROPERTIES)
                .sendCommand(command)
                .exceptionally(x -> GetSessionPropertiesResult.NO_SUCH_SESSION);
        }
    }

    /**
     * Unroutable sessions fail with NoSuchSessionException, but peer failures pass through
     * unchanged, unlike the get-properties overload.
     */
    @Override
    public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(
        SetSessionPropertiesRequest command) {

        final String uuid = clusterSessionToServerMapping.get(command.getSessionId());
        if (uuid == null) {
            return FAILED_SET_SESSION;
        }
        final ClusterPeerConnection connection = clusterPeerConnectionManager.getConnection(uuid);
        if (connection == null || connection == clusterPeerConnectionManager.getLocalConnection()) {
            return FAILED_SET_SESSION;
        }
        else {
            return connection.getServiceLocator()
                .obtainService(CommonServices.SET_SESSION_PROPERTIES)
                .sendCommand(command);
        }
    }

    /**
     * Sends the command to every peer and sums the counts of replies that completed normally
     * without parser errors. This server's own matches are not included.
     */
    @Override
    public <C> CompletableFuture<Integer> invokeSessionFilterService(
        ServiceDefinition <C, CountOrParserErrors> service,
        C command) {

        List<CompletableFuture<CountOrParserErrors>> results =
            clusterPeerConnectionManager
             .getPeerConnections()
             .stream()
             .map(ClusterPeerConnection::getServiceLocator)
             .map(locator -> locator.obtainService(service))
             .map(s -> s.sendCommand(command))
             .collect(Collectors.toList());

        // exceptionally turns a failed allOf into a normal completion, so the sum still runs once
        // every reply is in. Replies of 5, a failure and 2 give 7, and no peers give 0.
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0]))
            .exceptionally(x -> null)
            .thenApply(v -> results
                .stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(CountOrParserErrors::hasErrors))
                .mapToInt(CountOrParserErrors::getCount)
                .sum());
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery request,
        SessionFetchQueryResult.Merger merger) {
        // withStartTime is applied once before the fan-out, so every peer receives the same
        // request object.
        final SessionFetchQuery requestWithStartTime = request.withStartTime();

        final List<CompletableFuture<SessionFetchQueryResult>> results =
            clusterPeerConnectionManager
                .getPeerConnections()
                .stream()
                .map(ClusterPeerConnection::getServiceLocator)
                .map(locator -> locator.obtainService(CommonServices.SESSION_FETCH))
                .map(s -> s.sendCommand(requestWithStartTime))
                .collect(Collectors.toList());

        // Failed replies and replies reporting errors are dropped, and the rest are folded into
        // EMPTY_SESSION_FETCH_RESULT with the caller's merger. With no peers or no usable replies,
        // the empty result is returned.
        return CompletableFuture.allOf(results.toArray(new CompletableFuture[0]))
            .exceptionally(x -> null)
            .thenApply(v -> results
                .stream()
                .filter(not(CompletableFuture::isCompletedExceptionally))
                .map(CompletableFuture::join)
                .filter(not(SessionFetchQueryResult::hasErrors))
                .reduce(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT, merger));
    }

    /**
     * Local equivalent of Predicate.negate for the stream filters above.
     */
    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    /**
     * The unchecked cast holds only because the shared future is already failed and never yields a
     * value of T.
     */
    @SuppressWarnings("unchecked")
    private static <T> CompletableFuture<T> sessionIdNotFoundFuture() {
        return (CompletableFuture<T>) SESSION_ID_NOT_FOUND_FUTURE;
    }
}
