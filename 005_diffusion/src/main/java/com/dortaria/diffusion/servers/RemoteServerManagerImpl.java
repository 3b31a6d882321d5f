/*
 * Keeps the secondary remote server links by name, hands primary-initiator definitions to a
 * separately supplied primary link manager, and holds listener and query handler registrations for
 * server names that have no link yet. Those held registrations are attached when a link with that
 * name appears and are held again when it is removed, so they outlive the server. Loads, removals,
 * reverse connection accepts, unregistrations and shutdown are queued on a serial dispatcher and
 * then run under the object monitor, while queries and registrations synchronize directly. A
 * closing flag, set once by shutDown, turns later work into no-ops. setPrimaryLinkManager must be
 * called before any primary initiator is loaded, added, checked or removed.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.config.InternalServerConfig;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiator;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Thread-safe implementation of {@link RemoteServerManager}.
 */
@ThreadSafe
public final class RemoteServerManagerImpl implements RemoteServerManager {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerManagerImpl.class);
    /**
     * Shared immutable empty list returned when there are no secondary links or the manager is
     * closing, so callers must not modify the result.
     */
    private static final List<MissingTopicNotifier> NO_MISSING_TOPIC_NOTIFIERS = Collections.emptyList();

    /**
     * Serial dispatcher for arbitrary operations.
     */
    private final SerialDispatcher theSerialDispatcher;

    /**
     * Creates a secondary link for every definition whose type is not PRIMARY_INITIATOR, both in
     * bulk loads and in single additions.
     */
    private final RemoteServerSecondaryLinkFactory theLinkFactory;

    /**
     * Used only when accepting a reverse connection, to choose the protocol version sent in the
     * handshake response and given to the link.
     */
    private final ProtocolNegotiator theProtocolNegotiator;

    /**
     * Map of remote server names to their representatives.
     */
    @GuardedBy("this")
    private final Map<String, RemoteServerSecondaryLink> theSecondaryLinks = new HashMap<>();

    /**
     * Listener registrations waiting for a secondary link of that server name. The inner maps are
     * IdentityHashMaps keyed by listener instance, so two equal but distinct listeners are kept
     * apart. Entries are moved onto a link by resolveNewSecondaryServer and filled again by
     * performServerRemoval.
     */
    @GuardedBy("this")
    private final Map<String, Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration>>
        thePendingListeners = new HashMap<>();

    /**
     * Holds at most one pending query handler registration per server name. Offering a different
     * handler instance for the same name throws IllegalStateException.
     */
    @GuardedBy("this")
    private final Map<String, RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration>
        thePendingQueryHandlers = new HashMap<>();

    /**
     * A manager for all primary initiator connections.
     */
    private volatile RemoteServerPrimaryLinkManager thePrimaryLinkManager;

    /**
     * Closing flag. Once set, any activity with server links or listeners is abandoned.
     */
    private final AtomicBoolean thisIsClosing = new AtomicBoolean(false);

    /**
     * Gives the session factory the server UUID and maximum message size, then builds a link
     * factory that shares the background pool the serial dispatcher runs on.
     */
    public RemoteServerManagerImpl(
        InternalServerConfig serverConfig,
        CommonThreadPools serverThreadPools,
        ExtendedSessionFactory sessionFactory,
        LicenceQuery licence,
        ApplicationContainer applicationContainer,
        ServerTopicSelectorParser topicSelectorParser,
        ProtocolNegotiator protocolNegotiator) {
        this(
            serverThreadPools.getBackgroundThreadPool(),
            new RemoteServerSecondaryLinkFactoryImpl(
                (ExtendedSessionFactory) sessionFactory
                    .serverUUID(serverConfig.getServerUUID().toString())
                    .maximumMessageSize(serverConfig.getMaximumMessageSize()),
                serverThreadPools.getBackgroundThreadPool(),
                licence,
                applicationContainer,
                topicSelectorParser
            ),
            protocolNegotiator);
    }

    /**
     * Instantiate.
     *
     * @param executor The threadpool to execute async tasks in.
     * @param factory A factory creating remote server links that can be added at run-time.
     * @param protocolNegotiator Negotiates protocol version for accepted reverse connections
     */
    /* package */ RemoteServerManagerImpl(
            Executor executor,
            RemoteServerSecondaryLinkFactory factory,
            ProtocolNegotiator protocolNegotiator) {
        theSerialDispatcher = new SerialDispatcher(executor, 20);
        theLinkFactory = factory;
        theProtocolNegotiator = protocolNegotiator;
    }

    /**
     * Set the functional dependency. If not set by the time connections start up, the server is likely
     * to fail.
     *
     * @param primaryLinkManager The new primary link manager.
     */
    public void setPrimaryLinkManager(RemoteServerPrimaryLinkManager primaryLinkManager) {
        // The field is volatile, so this write is seen by dispatcher threads that read it later.
        // Until it is set, any primary path calls a method on null.
        thePrimaryLinkManager = primaryLinkManager;
    }

    @Override
    public void loadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        // Returns before any link exists. Registrations made in the meantime go to the pending
        // maps and are attached when the load runs.
        theSerialDispatcher.put(() -> doLoadRemoteServers(remoteServers));
    }

    /**
     * Splits the definitions: primary initiators are passed to the primary link manager as one
     * batch, and each other definition becomes a secondary link stored under its name. A name that
     * is already present has its entry overwritten by the HashMap put.
     */
    private synchronized void doLoadRemoteServers(List<RemoteServerDefinition> remoteServers) {
        if (thisIsClosing.get()) {
            return;
        }

        final List<RemoteServerSecondaryLink> secondaryLinks = new ArrayList<>(remoteServers.size());
        List<RemoteServers.PrimaryInitiator> primaryInitiators = new ArrayList<>();
        remoteServers.forEach(remoteServer -> {
            if (remoteServer.getType() == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
                primaryInitiators.add(remoteServer);
            } else {
                RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
                theSecondaryLinks.put(remoteServer.getName(), link);
                secondaryLinks.add(link);
            }
        });

        // resolve pending registrations for the new links
        secondaryLinks.forEach(RemoteServerManagerImpl.this::resolveNewSecondaryServer);
        // The primary manager is called only when the batch holds at least one primary initiator,
        // so a load of secondaries alone does not need it set.
        if (!primaryInitiators.isEmpty()) {
            thePrimaryLinkManager.load(primaryInitiators);
        }
    }

    @Override
    public void newRemoteServer(RemoteServerDefinition remoteServer) {
        // Primary initiators are passed on synchronously, without the dispatcher and without the
        // closing check.
        if (remoteServer.getType() == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR) {
            thePrimaryLinkManager.add(remoteServer);
        } else {
            String remoteServerName = remoteServer.getName();
            // The link is built outside the monitor. If closing is then seen inside it, the new
            // link gets onRemoval and is dropped rather than stored.
            RemoteServerSecondaryLink link = theLinkFactory.create(remoteServer);
            synchronized (this) {
                if (thisIsClosing.get()) {
                    link.onRemoval();
                    return;
                }
                // Stored at once, so later checks and registrations find the link directly. Only
                // the registrations that are already pending are moved onto it later, by the
                // queued resolve task.
                theSecondaryLinks.put(remoteServerName, link);
                // Resolve the new server in background
                theSerialDispatcher.put(() -> resolveNewSecondaryServer(link));
            }
        }
    }

    @Override
    public void removeRemoteServer(String name) {
        // Queued, so the removal runs in order with queued loads and resolutions. The name may
        // belong to either a secondary link or a primary initiator.
        theSerialDispatcher.put(() -> performServerRemoval(name));
    }

    @Override
    public void removeLocal(String name) {
        // Same queued removal as removeRemoteServer.
        theSerialDispatcher.put(() -> performServerRemoval(name));
    }

    /**
     * A name with no secondary link is passed to the primary manager even while closing. While
     * closing, a known secondary link yields an already completed FAILED result and the link
     * itself is not contacted.
     */
    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(String remoteServerName) {
        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link == null) {
            return thePrimaryLinkManager.check(remoteServerName);
        } else {
            if (thisIsClosing.get()) {
                CompletableFuture<RemoteServers.CheckRemoteServerResult> cf = new CompletableFuture<>();
                cf.complete(new CheckRemoteServerResultImpl(
                    RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED, "Server closing"));
                return cf;
            }
            return link.check();
        }
    }

    @Override
    public synchronized RemoteServerRegistry.RemoteServerListenerRegistration registerListener(
        String remoteServerName,
        RemoteServerListener listener) {

        // While closing, the new registration is returned without being attached anywhere. Its
        // unregister later queues a task that returns at once.
        RemoteServerRegistry.RemoteServerListenerRegistration registration =
            new RemoteServerListenerRegistrationImpl(remoteServerName, listener);

        if (thisIsClosing.get()) {
            return registration;
        }

        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link != null) {
            // The caller receives whatever registration the link returns.
            return link.registerListener(registration, theSerialDispatcher);
        } else {
            // If the same listener instance is already pending for this name, the earlier
            // registration is returned and the new one is discarded.
            return addPendingListenerRegistration(registration);
        }
    }

    @Override
    public synchronized RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        String remoteServerName,
        TopicRemovalStateQueryHandler queryHandler) {

        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration =
            new TopicRemovalStateQueryHandlerRegistrationImpl(remoteServerName, queryHandler);

        if (thisIsClosing.get()) {
            return registration;
        }

        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        if (link != null) {
            return link.registerTopicRemovalStateQueryHandler(registration);
        } else {
            // Throws IllegalStateException if a different handler instance is already pending for
            // this name.
            return addPendingQueryHandlerRegistration(registration);
        }
    }

    @Override
    public synchronized boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector) {
        // Returns false when there are no links or while closing. Otherwise it stops at the first
        // link that would notify.
        if (theSecondaryLinks.isEmpty() || thisIsClosing.get()) {
            return false;
        }

        var iterator = theSecondaryLinks.values().iterator();
        while (iterator.hasNext()) {
            RemoteServerSecondaryLink link = iterator.next();
            if (link.wouldNotifyMissingTopicsFor(selector)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void acceptReverseConnection(ReverseConnectionSessionRequest sessionRequest, InboundHandshake handshake) {
        // The handshake is answered later, on the dispatcher, not on the calling thread.
        theSerialDispatcher.put(() -> doAcceptReverseConnection(sessionRequest, handshake));
    }

    private synchronized void doAcceptReverseConnection(
        ReverseConnectionSessionRequest sessionRequest,
        InboundHandshake handshake) {

        // While closing, the peer is told SECONDARY_ACCEPTOR_NOT_FOUND at the current protocol
        // version and its channel is closed.
        if (thisIsClosing.get()) {
            handshake.respond(
                ConnectionResponse.createResponse(ProtocolVersion.CURRENT_VERSION,
                    ResponseCode.SECONDARY_ACCEPTOR_NOT_FOUND));
            sessionRequest.getNetworkChannel().close();
            return;
        }

        String remoteServerName = sessionRequest.getRemoteServerName();
        NetworkChannel networkChannel = sessionRequest.getNetworkChannel();
        RemoteServerSecondaryLink link = theSecondaryLinks.get(remoteServerName);
        // Only a link of type SECONDARY_ACCEPTOR can take a reverse connection. Unknown names and
        // links of other types are logged and rejected in the same way as during closing.
        if (link == null || link.getType() != RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR) {
            LOG.warn("REMOTE_SERVER_SECONDARY_ACCEPTOR_UNKNOWN", remoteServerName);
            handshake.respond(
                ConnectionResponse.createResponse(ProtocolVersion.CURRENT_VERSION,
                    ResponseCode.SECONDARY_ACCEPTOR_NOT_FOUND));
            networkChannel.close();

            return;
        }

        // The accepted response is sent before the link takes the channel. The same negotiated
        // version goes both to the peer and to the link.
        ProtocolVersion negotiatedProtocol =
            theProtocolNegotiator.calculateProtocol(sessionRequest.getProtocolVersion());
        handshake.respond(ConnectionResponse.createResponse(negotiatedProtocol,
            ResponseCode.REVERSE_CONNECTION_ACCEPTED));

        ((ReverseConnectionAcceptor) link).acceptConnection(
            sessionRequest.getRequestId(),
            networkChannel,
            negotiatedProtocol);
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName, String requestId) {
        // Passed straight to the primary manager, with no closing check and no dispatcher.
        return thePrimaryLinkManager.registerSecondaryAcceptor(internalClient, serverName, requestId);
    }

    @Override
    public synchronized List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector) {

        if (theSecondaryLinks.isEmpty() || thisIsClosing.get()) {
            return NO_MISSING_TOPIC_NOTIFIERS;
        }

        // Each link contributes at most one notifier, and a null result means it has none. The
        // list is sized for one notifier per link, and this path returns a new mutable list.
        final List<MissingTopicNotifier> notifiers = new ArrayList<>(theSecondaryLinks.size());
        theSecondaryLinks.values().forEach(link -> {
            MissingTopicNotifier remoteServerNotifier = link.getMissingTopicNotifier(origin, selector);
            if (remoteServerNotifier != null) {
                notifiers.add(remoteServerNotifier);
            }
        });
        return notifiers;
    }

    /**
     * Adds the listener for a server that is yet to be marked present. If the listener is already
     * pending for that server, the existing registration is returned.
     * WARNING: don't call from outside context of this synchronized.
     */
    @GuardedBy("caller")
    private RemoteServerRegistry.RemoteServerListenerRegistration addPendingListenerRegistration(
        RemoteServerRegistry.RemoteServerListenerRegistration registration) {
        // Example: listener L is registered twice for "s1" while "s1" is absent. The first call
        // creates the identity map and stores R1, and the second returns R1 while R2 is dropped.
        // Unregistering either R1 or R2 removes L, because the removal goes by listener.
        Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> listenerMap =
            thePendingListeners.computeIfAbsent(
                registration.getServerName(),
                k -> new IdentityHashMap<>());
        return listenerMap.computeIfAbsent(registration.getListener(), k -> registration);
    }

    /**
     * Adds the query handler for a server that is yet to be marked present. Only one query handler
     * may be pending per server.
     * WARNING: don't call from outside context of this synchronized.
     */
    @GuardedBy("caller")
    private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration addPendingQueryHandlerRegistration(
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration) {
        // The existing entry is kept only when it holds the same handler instance. Returning the
        // new registration stores it. The thrown exception leaves the map unchanged.
        return thePendingQueryHandlers.compute(registration.getServerName(), (k, v) -> {
            if (v != null) {
                if (v.getQueryHandler() != registration.getQueryHandler()) {
                    throw new IllegalStateException("Query handler " + v.getQueryHandler() + " already registered");
                } else {
                    return v; // no change, keep original
                }
            } else {
                return registration;
            }
        });
    }


    /**
     * The unregistration is queued on the dispatcher rather than done on the caller's thread.
     */
    private void unregisterLinkListener(RemoteServerRegistry.RemoteServerListenerRegistration registration) {
        theSerialDispatcher.put(() -> doUnregisterLinkListener(registration));
    }

    /**
     * If the server has a link, the listener is removed from the link. Otherwise it is removed
     * from the pending map by identity, and the server's inner map is dropped once it is empty so
     * that no empty maps stay behind.
     */
    private synchronized void doUnregisterLinkListener(RemoteServerRegistry.RemoteServerListenerRegistration registration) {
        if (thisIsClosing.get()) {
            return;
        }

        String serverName = registration.getServerName();
        RemoteServerListener listener = registration.getListener();

        RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);
        if (link != null) {
            link.unregisterListener(listener);
        } else {
            // remove from the pending map
            Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> existingListeners =
                thePendingListeners.get(serverName);
            if (existingListeners != null && existingListeners.remove(listener) != null &&
                existingListeners.isEmpty()) {
                thePendingListeners.remove(serverName);
            }
        }
    }

    private void unregisterQueryHandler(RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration) {
        theSerialDispatcher.put(() -> doUnregisterQueryHandler(registration));
    }

    /**
     * The pending fallback removes the entry only when it holds this very registration object,
     * because the shown registration class keeps Object equality. A registration that no longer
     * matches the pending entry therefore removes nothing.
     */
    private synchronized void doUnregisterQueryHandler(RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registration) {
        if (thisIsClosing.get()) {
            return;
        }

        String serverName = registration.getServerName();
        TopicRemovalStateQueryHandler handler = registration.getQueryHandler();

        RemoteServerSecondaryLink link = theSecondaryLinks.get(serverName);
        if (link != null) {
            link.unregisterTopicRemovalStateQueryHandler(handler);
        } else {
            // remove from the pending map
            thePendingQueryHandlers.remove(serverName, registration);
        }
    }

    /**
     * Register pending listeners and query handlers with a link after it has been created.
     *
     * @param link A new link that is loaded in the map.
     */
    private synchronized void resolveNewSecondaryServer(RemoteServerSecondaryLink link) {
        // After shutdown the maps are already cleared, so there is nothing to resolve.
        if (thisIsClosing.get()) {
            return;
        }

        // The identity check skips a link that was removed, or replaced by another link of the
        // same name, between queueing and running. Pending entries then stay where they are for
        // whichever link is current.
        String serverName = link.getServerName();
        // Skip a link that has since been removed or replaced
        if (theSecondaryLinks.get(serverName) == link) {
            // Add any already loaded listeners
            Map<RemoteServerListener, RemoteServerRegistry.RemoteServerListenerRegistration> pendingListenersMap =
                thePendingListeners.remove(serverName);
            // The pending entries leave the map before they are given to the link, so each held
            // listener is attached once.
            if (pendingListenersMap != null) {
                pendingListenersMap.forEach((listener, listenerRegistration) ->
                    link.registerListener(listenerRegistration, theSerialDispatcher));
            }

            // Add any already loaded query handlers
            RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
                thePendingQueryHandlers.remove(serverName);
            if (queryHandlerRegistration != null) {
                link.registerTopicRemovalStateQueryHandler(queryHandlerRegistration);
            }
        }
    }

    /**
     * Removes the secondary link of this name, or passes the name to the primary manager when no
     * secondary link has it.
     */
    private synchronized void performServerRemoval(String serverName) {
        if (thisIsClosing.get()) {
            return;
        }

        RemoteServerSecondaryLink link = theSecondaryLinks.remove(serverName);
        if (link == null) {
            // could be a primary initiation
            thePrimaryLinkManager.remove(serverName);
            return;
        }

        // Keep the registrations, in case the server is added again
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
            link.getTopicRemovalStateQueryHandler();
        // The removed link's query handler and the listeners returned by onRemoval are put back as
        // pending. Re-adding a server with the same name then re-attaches them through
        // resolveNewSecondaryServer.
        if (queryHandlerRegistration != null) {
            addPendingQueryHandlerRegistration(queryHandlerRegistration);
        }
        link.onRemoval().forEach(this::addPendingListenerRegistration);
    }

    /**
     * Shut down all secondary links and clear pending registrations, on the serial dispatcher.
     */
    @Override
    public void shutDown() {
        // compareAndSet lets only the first call queue doShutDown. The flag is set straight away,
        // so tasks already queued and later calls see closing and return early.
        if (thisIsClosing.compareAndSet(false, true)) {
            theSerialDispatcher.put(this::doShutDown);
        }
    }

    private synchronized void doShutDown() {
        // After closing the dispatcher, every remaining link gets onRemoval and all three maps are
        // emptied. Registrations that callers still hold are no longer attached anywhere.
        theSerialDispatcher.close();
        theSecondaryLinks.values().forEach(link -> link.onRemoval());
        theSecondaryLinks.clear();
        thePendingListeners.clear();
        thePendingQueryHandlers.clear();
    }

    /**
     * Implementation of remote server listener registration interface.
     */
    private final class RemoteServerListenerRegistrationImpl implements RemoteServerRegistry.RemoteServerListenerRegistration {
        /**
         * Immutable, with no equals override, so registrations compare by identity in the pending
         * maps and removals.
         */
        private final String theRemoteServerName;
        private final RemoteServerListener theListener;

        private RemoteServerListenerRegistrationImpl(String remoteServerName, RemoteServerListener listener) {
            theRemoteServerName = remoteServerName;
            theListener = listener;
        }

        @Override
        public String getServerName() {
            return theRemoteServerName;
        }

        @Override
        public RemoteServerListener getListener() {
            return theListener;
        }

        @Override
        public void unregister() {
            // The class is inner, so unregister goes back through the owning manager's dispatcher.
            unregisterLinkListener(this);
        }
    }

    /**
     * Implementation of topic removal state query handler registration interface.
     */
    private final class TopicRemovalStateQueryHandlerRegistrationImpl
        implements RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration {

        /**
         * Immutable, with no equals override, so a pending removal matches only this exact object.
         */
        private final String theRemoteServerName;
        private final TopicRemovalStateQueryHandler theQueryHandler;

        private TopicRemovalStateQueryHandlerRegistrationImpl(
            String remoteServerName,
            TopicRemovalStateQueryHandler queryHandler) {

            theRemoteServerName = remoteServerName;
            theQueryHandler = queryHandler;
        }

        @Override
        public String getServerName() {
            return theRemoteServerName;
        }

        @Override
        public TopicRemovalStateQueryHandler getQueryHandler() {
            return theQueryHandler;
        }

        @Override
        public void unregister() {
            // Queued on the owning manager's dispatcher, like listener unregistration.
            unregisterQueryHandler(this);
        }
    }
}
