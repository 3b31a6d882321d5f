/*
 * Routes client messaging requests across a cluster. Each request is served here when this server
 * holds the handler or the recipient session; otherwise it is forwarded to a cluster peer through
 * that peer's service locator, and the reply is bound back to the caller's callback. Path sends
 * look for a local control binding before asking the peer manager for a peer with a handler.
 * Session sends consult the session-to-server mapping. Filter sends evaluate the query locally and
 * fan out to every peer, relaying peer-side matches to the requester through per-peer
 * conversations, then reply with the summed count. The peer connection manager is injected after
 * construction and must be set before any send takes a remote branch.
 */
package com.dortaria.diffusion.clustering.command;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMapping;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.messaging.MessagingServicesImpl;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Extension of MessagingServicesImpl that provides support for clustering.
 */
public final class ClusteringMessagingServices extends MessagingServicesImpl
    implements NeedsClusterPeerConnectionManager {
    private static final I18nLogger LOG = I18nLogger.getLogger(ClusteringMessagingServices.class);
    private final TimeoutSupervisor supervisor;
    private final ClientSessions clientSessions;
    private final SessionIndex sessionIndex;
    private final ClusterSessionToServerMapping clusterSessionToServerMapping;
    /**
     * Obtained once for the filter-response one-way service, then narrowed in sendToFilter to the
     * requesting client's client type and protocol version.
     */
    private final OneWayServiceLocator.OneWayServiceReferenceFactory<FilterResponse> serviceReferenceFactory;

    /**
     * Volatile because it is injected through setClusterPeerConnectionManager after construction.
     * It is null until then, so every remote branch below depends on it having been set.
     */
    private volatile ClusterPeerConnectionManager clusterPeerConnectionManager;

    /**
     * Create.
     *
     * @see MessagingServicesImpl#MessagingServicesImpl(
     *  StickyLoadBalancerPool,
     *  ControlRegistry,
     *  ClientSessions,
     *  TimeoutSupervisor,
     *  SessionIndex,
     *  OneWayServiceLocator)
     */
    public ClusteringMessagingServices(
        final StickyLoadBalancerPool<SessionId, Object, ServiceWiring> controlLoadBalancerPool,
        final ControlRegistry controlRegistry,
        final ClientSessions clientSessions,
        final TimeoutSupervisor supervisor,
        final SessionIndex sessionIndex,
        ClusterSessionToServerMapping clusterSessionToServerMapping,
        OneWayServiceLocator serviceLocator) {

        // The superclass receives the same collaborators, and this class keeps its own references
        // for the clustering paths.
        super(
            controlLoadBalancerPool,
            controlRegistry,
            clientSessions,
            supervisor,
            sessionIndex,
            serviceLocator);

        this.clientSessions = clientSessions;
        this.supervisor = supervisor;
        this.sessionIndex = sessionIndex;
        this.clusterSessionToServerMapping = clusterSessionToServerMapping;
        this.serviceReferenceFactory = serviceLocator.obtainOneWayService(CommonServices.FILTER_RESPONSE);
    }

    @Override
    public void setClusterPeerConnectionManager(final ClusterPeerConnectionManager clusterPeerConnectionManager) {
        this.clusterPeerConnectionManager = clusterPeerConnectionManager;
    }


    @Override
    public void sendToPath(
        ClientSession client,
        MessagingSendRequest messagingSendRequest,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        // The lookup and the peer choice both use the path returned by the access check, not the
        // raw request path.
        final String messagePath = checkMessageHandlerAccess(messagingSendRequest.getPath());
        final ControlRegistry.Binding<
            MessagingClientForwardSendRequest,
            MessagingResponse> binding = lookupBinding(client, messagePath);

        // A local binding always wins, so a peer is consulted only when this server has no handler
        // registered for the path.
        if (binding != null) {
            sendToPathLocal(client, messagingSendRequest, callback, messagePath, binding);
        }
        else {
            // Picks a peer that registered a handler for this path under the messaging-send
            // service. Null means no cluster member offered one.
            final ClusterPeerConnection remote =
                clusterPeerConnectionManager
                    .pickPeerConnectionWithPathScopeHandler(CommonServices.MESSAGING_SEND, messagePath);

            if (remote == null) {
                LOG.debug(
                    "No local or remote message handler found for client {} on path {}",
                    client,
                    messagePath);
                callback.fail(ErrorReason.UNHANDLED_MESSAGE, "No handler was available to process a request");
            }
            else {
                // The forwarded request carries the sender's session id and all of its session
                // properties, because the receiving peer does not hold that session.
                PeerMessagingSendRequest forward =
                    new PeerMessagingSendRequest(
                        client.getSessionId(),
                        client.getSessionProperties().getAllProperties(),
                        messagingSendRequest);

                // Binding ties the callback to the peer's reply future, so the peer's response or
                // failure reaches the caller.
                callback.bind(remote
                    .getServiceLocator()
                    .obtainService(ServerServices.PEER_MESSAGING_SEND)
                    .sendCommand(forward));
            }
        }
    }

    @Override
    public void sendToSession(
        ClientSession session, MessagingClientSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final String messagePath = checkSendToSessionAccess(request.getPath());

        // Null here means the recipient session is not held by this server.
        final InternalClient recipient = clientSessions.getInternalClient(request.getSessionId());

        if (recipient == null) {
            /* session is on a remote cluster peer */
            final String uuid = clusterSessionToServerMapping.get(request.getSessionId());

            // A missing mapping means the session is unknown anywhere in the cluster and is
            // reported as NO_SUCH_SESSION, as is a mapping to this member, which does not hold it.
            // A known session whose peer is not connected is reported as CLUSTER_ROUTING instead.
            if (uuid == null || clusterPeerConnectionManager.getConnection(uuid) == clusterPeerConnectionManager.getLocalConnection()) {
                final I18nLogger.Translation translation =
                    I18nUtils.formatMessage(
                        "Failure to forward message on path '{}' to unknown session '{}'.",
                        request.getPath(),
                        request.getSessionId());
                LOG.debug(translation);
                callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
            }
            else {
                /* send to remote cluster peer */
                final ClusterPeerConnection peer = clusterPeerConnectionManager.getConnection(uuid);

                if (peer == null) {
                    final I18nLogger.Translation translation =
                        I18nUtils.formatMessage(
                            "Failure to forward message on path '{}' to session '{}' because the cluster peer is unavailable.",
                            request.getPath(),
                            request.getSessionId());
                    LOG.debug(translation);
                    callback.fail(ErrorReason.CLUSTER_ROUTING, translation.getText());
                }
                else {
                    // The request is forwarded unchanged to the peer that holds the recipient
                    // session.
                    callback.bind(
                        peer
                            .getServiceLocator()
                            .obtainService(ServerServices.PEER_MESSAGING_SEND_CLIENT)
                            .sendCommand(request));
                }
            }
        }
        else {
            /* session is on this server */
            sendToLocalClient(session, request, callback, messagePath, recipient);
        }
    }

    /**
     * Responds either with parser errors or with the total number of matching sessions across the
     * cluster. Messages reach local matches from here and remote matches through their peers.
     */
    @Override
    public void sendToFilter(
        InternalClient session,
        MessagingClientFilterSendRequest request,
        CommandService.ServiceCallback<CountOrParserErrors> callback) {

        // Validate path.
        final String path = checkSendToSessionAccess(request.getPath());

        // Parse filter.
        final Query<SessionProperties> query;
        // The filter is parsed with OTHER, MQTT and REST passed as client types to exclude. A
        // parse failure is answered straight away, with nothing forwarded or sent locally.
        try {
            query = sessionIndex.parseQueryExcluding(
                request.getFilter(),
                ClientType.OTHER,
                ClientType.MQTT,
                ClientType.REST);
        } catch (ParserException ex) {
            callback.respond(new CountOrParserErrors(ex.getErrors()));
            return;
        }

        // Prepare for forward
        final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference =
            this.serviceReferenceFactory.referenceFor(session.getConnectionType().getClientType(),
                session.getProtocolVersion());

        // Find local matches.
        final Set<ClientSession> localMatches = sessionIndex.evaluateClientSessions(query);

        // Create one request for each peer
        final List<CompletableFuture<Integer>> remoteResults =
                clusterPeerConnectionManager
                        .getPeerConnections()
                        .stream()
                        .map(clusterPeerConnection -> {
                            // Each peer gets its own conversation on that peer's current session
                            // wiring. Its handler relays that peer's matches to the requesting
                            // client under the client's original conversation id.
                            final ConversationSet conversations =
                                    clusterPeerConnection.getCurrentSession().getServiceWiring().getConversations();
                            final ConversationId cid =
                                    conversations.newConversation(
                                        new ClusterFilterResponseHandlerImpl(session, request.getConversationId(), serviceReference));

                            // The request is resent with the new peer-side conversation id, so
                            // FilterResponses carrying it as their context reach the handler just
                            // created (see FilterResponseResultReceiver).
                            final CompletableFuture<Integer> result =
                                    clusterPeerConnection.getServiceLocator()
                                            .obtainService(ServerServices.PEER_MESSAGING_SEND_FILTER)
                                            .sendCommand(request.withConversationId(cid));
                            // Hands the handler the peer's final Integer as its expected match
                            // count, or null if the request failed or was cancelled.
                            // respondIfPresent is used because the conversation may already have
                            // finished.
                            result.whenComplete((res, ex)->{
                                conversations.respondIfPresent(
                                    cid, ex == null ? res : null);
                            });
                            return result;
                        })
                        .collect(Collectors.toList());

        // Schedule timeout to cancel requests when timeout occurs.
        final Cancellable scheduledTimeout =
                supervisor.scheduleTimeout(now -> {
                            // Cancelling completes each outstanding future exceptionally. This
                            // releases the allOf below and runs each per-peer whenComplete with a
                            // null result.
                            remoteResults.forEach(future -> future.cancel(true));
                        },
                        TimeoutSupervisor.OUTBOUND_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

        // When all remote replies are in, sum up the results and respond to originator.
        CompletableFuture.allOf(remoteResults.toArray(new CompletableFuture[0]))
                .whenComplete((r, e) -> {
                    // Runs whether allOf completed normally or because a future failed or was
                    // cancelled. The timer is cancelled so it cannot fire after the reply.
                    // Cancelled and failed peers add nothing to the sum. For example, 2 local
                    // matches with peers answering 3 and 4, and a third timing out, gives 2 + 3 +
                    // 4 = 9. With no peers, allOf is already complete and the reply is the local
                    // count alone.
                    scheduledTimeout.cancel();
                    int remoteSum =
                            remoteResults.stream()
                                    .filter(not(CompletableFuture::isCancelled))
                                    .filter(not(CompletableFuture::isCompletedExceptionally))
                                    .mapToInt(CompletableFuture::join)
                                    .sum();
                    callback.respond(new CountOrParserErrors(remoteSum + localMatches.size()));
                });

        // And reply to all local matches.
        sendRequestToFilterLocal(session, request, path, serviceReference, localMatches);
    }

    /**
     * Per-peer conversation handler. It forwards each FilterResponse from that peer to the
     * requesting client and stays open until it has both the peer's total and that many responses.
     */
    static final class ClusterFilterResponseHandlerImpl implements ResponseHandler {

        private final InternalClient session;
        private final OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference;
        private final ConversationId cid;
        /**
         * -1 means the peer's total has not arrived yet, and counter counts the FilterResponses
         * relayed so far.
         */
        private int expected = -1;
        private int counter;

        ClusterFilterResponseHandlerImpl(InternalClient session, ConversationId cid, OneWayServiceLocator.OneWayServiceReference<FilterResponse> serviceReference) {
            this.session = session;
            this.cid = cid;
            this.serviceReference = serviceReference;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response) {

            // Null comes from a failed or cancelled peer request. Returning true is the same value
            // isDone gives when finished, so pending matches are not awaited.
            if (response == null) {
                return true; // i.e. no error, no filter match
            }

            // Responses can arrive in either order. With a total of 3, the handler reports done at
            // the third FilterResponse if the total came first, or at the total if three
            // FilterResponses came first.
            if (response instanceof FilterResponse) {
                counter++;
                // The response is re-tagged with the client's original conversation id before it
                // is sent one-way to the client.
                FilterResponse f = (FilterResponse) response;
                /* send response to the client */
                serviceReference.sendOneWay(session, f.withContext(cid));
            } else {
                // Any response that is not a FilterResponse is taken as the peer's final match
                // count. With assertions disabled, a different type fails at the cast instead.
                assert response instanceof Integer;
                expected = (int) response;
            }
            return isDone();
        }

        @Override
        public void onOpen(ConversationId id) {
        }

        @Override
        public boolean onResponse(ConversationId id, Object response1, Object response2) {
            // Only single-value responses are expected in this conversation.
            throw new UnsupportedOperationException(
                String.format("%s does not support a two parameters", this));
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
        }

        /**
         * Before the total arrives, counter 0 against expected -1 would pass 0 >= -1, so the -1
         * check keeps the handler open. A total of 0 is done at once with no FilterResponses.
         */
        private boolean isDone() {
            return counter >= expected && expected != -1;
        }
    }


    /**
         * A service handler that receives the result of the send filter command from a peer
         * and relays it back to the requesting client.
         *
         */
    public static final class FilterResponseResultReceiver extends
            AbstractCommandService<FilterResponse, Void, ClusterPeerSession> {
        /**
         * Delivers a FilterResponse from a peer to the conversation named by its context on that
         * peer session's wiring, where the handler created in sendToFilter relays it. respond can
         * throw NoSuchConversationException, which this method declares.
         */
        @Override
        protected void safeOnRequest(
                ClusterPeerSession session,
                FilterResponse response,
                CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {
            session.getServiceWiring().getConversations().respond(response.getContext(), response);
        }
    }

    /**
     * Local equivalent of Predicate.negate for use inside the stream filters.
     */
    private static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }
}
