/*
 * Extends the local session event services in two directions: peer servers can register listeners
 * here, and cluster-aware local listeners are replicated to peers. A peer registration builds a
 * dispatcher that sends event batches back to the peer session over a one-way service. A
 * cluster-aware local dispatcher gets a router that registers it with every known peer connection
 * and follows later connects and disconnects. Peer connection events are queued and then applied
 * under the object lock to the ordered peer map and to all routers. Registrations reported through
 * localListenerRegisteredWithPeer are indexed by session id so that batches arriving from peers
 * can be delivered.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiers;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionListener;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A local session event listener with support for receiving listeners from the cluster. This will forward and monitor
 * local client listeners to the cluster peers so they can provide cluster wide session events.
 *
 */
@ThreadSafe
public final class ReplicationSessionEventServicesImpl
    extends SessionEventServicesImpl
    implements ReplicationSessionEventServices, NeedsClusterPeerConnectionManager, ClusterPeerConnectionListener {

    private static final I18nLogger LOG = I18nLogger.getLogger(ReplicationSessionEventServicesImpl.class);

    /**
     * One router per listener key, held only for cluster-aware dispatchers. Reads and writes
     * happen under this object's lock.
     */
    @GuardedBy("this")
    private final Map<SessionEventListenerKey, ClusteredSessionEventRouter> theRouters = new HashMap<>();
    /**
     * Concurrent because the registration callbacks and onEventsFromPeer use it without taking the
     * object lock.
     */
    private final Map<InternalSessionId, ClusteredSessionEventRegistration> theRegistrations = new ConcurrentHashMap<>();

    /**
     * Insertion order is kept, so a new router gets peers in the order they first connected. A
     * reconnect of the same member replaces the connection but keeps its original position.
     */
    @GuardedBy("this")
    private final Map<ClusterMember, ControllableClusterPeerConnection> thePeerConnections = new LinkedHashMap<>();
    /**
     * Peer connect and disconnect notifications are handed to this dispatcher instead of being
     * applied on the notifying thread.
     */
    private final SerialDispatcher theConnectionEventDispatcher;
    /**
     * Null until setClusterPeerConnectionManager or setRouterFactory runs. startDispatch calls it
     * for every cluster-aware dispatcher, so one of those must run before any such dispatch
     * starts.
     */
    private volatile ClusteredSessionEventRouter.Factory theRouterFactory;

    /**
     * Constructor.
     *
     * @param clientSessions
     * @param notifiers
     * @param senderFactories
     * @param sessionIndex
     * @param serviceLocator
     * @param threadPools
     */
    public ReplicationSessionEventServicesImpl(
            ClientSessions clientSessions,
            SessionEventNotifiers notifiers,
            SessionEventSenderFactories senderFactories,
            SessionIndex sessionIndex,
            OneWayServiceLocator serviceLocator,
            CommonThreadPools threadPools) {

        super(clientSessions, notifiers, senderFactories, sessionIndex, serviceLocator, threadPools);
        theConnectionEventDispatcher = new SerialDispatcher(threadPools.getBackgroundThreadPool(), 10);
    }

    @Override // NeedsClusterPeerConnectionManager
    public synchronized void setClusterPeerConnectionManager(final ClusterPeerConnectionManager clusterPeerConnectionManager) {
        // The listener is added before the factory is assigned. This is harmless because
        // connection events are only queued, and their synchronized handlers cannot run until this
        // method releases the lock.
        clusterPeerConnectionManager.addClusterPeerConnectionListener(this);
        this.theRouterFactory = new ClusteredSessionEventRouter.Factory() {

            @Override
            public ClusteredSessionEventRouter create(SessionEventDispatcher dispatcher) {
                // Every router shares this instance as its ReplicationSessionEventServices.
                return new ClusteredSessionEventRouterImpl(dispatcher, ReplicationSessionEventServicesImpl.this);
            }
        };
    }

    @Override
    public synchronized void registerPeerListener(
        final ClusterPeerSession peerSession,
        SessionEventListenerRegistrationRequest request,
        CommandService.ServiceCallback<ErrorReportList> callback) {

        final SessionEventListenerContext context;
        try {
            // If the request cannot be parsed, the parser's error list goes back through the
            // callback and nothing is registered.
            context = createListenerContext(request);
        }
        catch (ParserException ex) {
            callback.respond(ex.getErrorList());
            return;
        }

        final ConversationId cid = request.getConversationID();
        // The key pairs the peer session id with the conversation id. deregisterPeerListener
        // rebuilds the same pair, so a later deregistration from that peer finds this dispatcher.
        final SessionEventListenerKey key = new SessionEventListenerKey(peerSession.getSessionId(), cid);

        LOG.debug("Registering peer session event listener for {} [{}] - {} ", peerSession, key, context);

        // Create the dispatcher that forwards events to the peer session
        OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory =
            getOneWayServiceLocator().obtainOneWayService(ServerServices.PEER_SESSION_EVENT);
        // The reference is chosen for the client connection type and the peer session's protocol
        // version.
        final OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference =
            serviceReferenceFactory.referenceFor(
                ConnectionTypeProvider.clientType(),
                peerSession.getProtocolVersion());
        // Each batch is given the peer's conversation id as its context before it is sent, so the
        // peer can route it to the matching registration.
        final SessionEventDispatcher dispatcher =
            new SessionEventDispatcherImpl(
                key,
                (SessionPropertiesEventBatch batch) -> serviceReference.sendOneWay(
                    peerSession::send,
                    batch.withNewContext(cid)), context);

        try {
            // Success is reported only after the dispatcher is stored. A key already bound raises
            // HandlerConflictException.
            putDispatcher(dispatcher);
            callback.respond(ErrorReportList.SUCCESS);

            LOG.info("SESSION_EVENT_LISTENER_REGISTERED_PEER", key);
        }
        catch (HandlerConflictException ex) {
            String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REJECTED_BINDING", key, message);
            // The failure returns before startDispatch, so a rejected dispatcher never starts.
            callback.fail(ErrorReason.HANDLER_CONFLICT, message);
            return;
        }

        // Dispatch starts only after the peer has been told that registration succeeded.
        startDispatch(dispatcher);
    }

    @Override // SessionEventServicesImpl
    protected synchronized void startDispatch(SessionEventDispatcher dispatcher) {
        // The base dispatch starts first, and the router is added afterwards.
        super.startDispatch(dispatcher);

        // A router is added only for cluster-aware contexts, and only if this dispatcher is still
        // the one stored under its key. A dispatcher that was replaced or removed in the meantime
        // gets no router.
        if (dispatcher.getListenerContext().isClusterAware() &&
            getDispatcher(dispatcher.getListenerKey()) == dispatcher) {
            // This re-enters the lock the synchronized method already holds.
            synchronized (this) {
                ClusteredSessionEventRouter router = theRouterFactory.create(dispatcher);
                // The router is created before the check. If the key already has a router, the new
                // one is discarded without being started.
                if (theRouters.putIfAbsent(dispatcher.getListenerKey(), router) == null) {
                    // Start router only if we win the race
                    router.start(new ArrayList<>(thePeerConnections.values()));
                }
            }
        }
    }

    @Override
    public synchronized void onClusterPeerConnected(final ControllableClusterPeerConnection connection) {
        // Only the queueing is synchronized; the map and the routers change later, in
        // doClusterPeerConnected.
        theConnectionEventDispatcher.put(() -> doClusterPeerConnected(connection));
    }

    private synchronized void doClusterPeerConnected(final ControllableClusterPeerConnection connection) {
        // The peer is recorded before routers are notified, so a router started later includes it
        // in its start list.
        thePeerConnections.put(connection.getPeerClusterMember(), connection);
        theRouters.values().forEach(r -> r.onPeerConnected(connection));
    }

    @Override
    public synchronized void onClusterPeerDisconnected(final ControllableClusterPeerConnection connection, Throwable cause) {
        theConnectionEventDispatcher.put(() -> doClusterPeerDisconnected(connection, cause));
    }

    private synchronized void doClusterPeerDisconnected(
        final ControllableClusterPeerConnection connection,
        Throwable cause) {

        // Routers are notified only if the peer was recorded. A repeated disconnect, or one for a
        // member never seen, changes nothing.
        if (thePeerConnections.remove(connection.getPeerClusterMember()) != null) {
            theRouters.values().forEach(r -> r.onPeerDisconnected(connection, cause));
        }
    }

    @Override // ReplicationSessionEventServices
    public void deregisterPeerListener(
            InternalSessionId sessionId,
            ConversationId cid) {

        final SessionEventListenerKey key = new SessionEventListenerKey(sessionId, cid);
        // removeDispatcher takes the lock itself. The log line appears only when a dispatcher was
        // actually removed.
        if (removeDispatcher(key)) {
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED_PEER", key);
        }
    }

    @Override // SessionEventServicesImpl
    protected synchronized boolean removeDispatcher(SessionEventListenerKey key) {
        // The router is closed before the base removal, which deregisters its peer registrations.
        // A key without a router, such as a peer-registered listener, skips this step.
        ClusteredSessionEventRouter router = theRouters.remove(key);
        if (router != null) {
            router.close();
        }

        return super.removeDispatcher(key);
    }

    @Override
    public void localListenerRegisteredWithPeer(InternalSessionId sessionId, ClusteredSessionEventRegistration registration) {
        // Keyed by session id alone, so a second registration for the same session replaces the
        // first.
        theRegistrations.put(sessionId, registration);
    }

    @Override
    public void localListenerDeregisteredFromPeer(InternalSessionId sessionId) {
        theRegistrations.remove(sessionId);
    }

    @Override
    public void onEventsFromPeer(InternalSessionId sessionId, SessionPropertiesEventBatch events)
        throws NoSuchConversationException {

        // The session id comes from the peer's cluster session, so batches are routed by which
        // peer sent them.
        ClusteredSessionEventRegistration registration = theRegistrations.get(sessionId);
        if (registration != null) {
            registration.onEvents(events);
        }
        else {
            // No registration for this session, so the events cannot be handled
            throw new NoSuchConversationException(events.getContext());
        }
    }

    /**
     * Only routers created after the change use the new factory; existing routers are kept.
     */
    void setRouterFactory(ClusteredSessionEventRouter.Factory factory) {
        theRouterFactory = factory;
    }

    ClusteredSessionEventRouter.Factory getRouterFactory() {
        return theRouterFactory;
    }

    @Override
    public String toString() {
        // A fixed name independent of the class's simple name.
        return "ReplicationSessionEventServices";
    }
}
