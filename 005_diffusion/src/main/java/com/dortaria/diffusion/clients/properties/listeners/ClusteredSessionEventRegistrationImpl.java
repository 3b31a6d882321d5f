package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ClusteredSessionEventRegistration}: registers a
 * local session event listener with one cluster peer and passes the events
 * the peer sends back to the local dispatcher.
 */
@ThreadSafe
final class ClusteredSessionEventRegistrationImpl implements ClusteredSessionEventRegistration {

    private static final I18nLogger LOG = I18nLogger.getLogger(ClusteredSessionEventRegistrationImpl.class);

    private final String theServerName;
    private final ClusteredSessionEventRouter theRouter;
    private final SessionEventDispatcher theDispatcher;
    private final ReplicationSessionEventServices theSessionEventServices;

    /**
     * Sessions that failed over from the peer to another server. Their close
     * events from the peer are not passed on, since the sessions live on.
     */
    private final Set<InternalSessionId> theFailedOverSessions = ConcurrentHashMap.newKeySet();

    /**
     * Sessions the peer has reported open to this registration.
     */
    private final Set<InternalSessionId> theOpenSessions = ConcurrentHashMap.newKeySet();

    @GuardedBy("this")
    private ControllableClusterPeerConnection theConnection;

    /**
     * The id of the peer session the registration was made on, null while not
     * registered.
     */
    @GuardedBy("this")
    private InternalSessionId thePeerSessionId;

    /**
     * Constructor.
     *
     * @param serverName the name of the peer server
     * @param router the router that holds this registration
     * @param dispatcher the local dispatcher the events are passed to
     * @param sessionEventServices the session event services
     */
    ClusteredSessionEventRegistrationImpl(
        String serverName,
        ClusteredSessionEventRouter router,
        SessionEventDispatcher dispatcher,
        ReplicationSessionEventServices sessionEventServices) {

        theServerName = serverName;
        theRouter = router;
        theDispatcher = dispatcher;
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public void register(ControllableClusterPeerConnection connection) {
        final ClusterPeerSession peerSession = connection.getCurrentSession();
        if (peerSession == null) {
            // The peer is not connected; register is called again when it connects.
            return;
        }

        final SessionEventListenerContext context = theDispatcher.getListenerContext();
        final InternalSessionId peerSessionId = peerSession.getSessionId();

        synchronized (this) {
            theConnection = connection;
            thePeerSessionId = peerSessionId;
        }

        // Known before the request is sent, so events that follow the peer's reply find this
        // registration.
        theSessionEventServices.localListenerRegisteredWithPeer(peerSessionId, this);

        // The peer reports only its own sessions, so the request is not cluster aware.
        final SessionEventListenerRegistrationRequest request =
            new SessionEventListenerRegistrationRequest(
                false,
                context.getSessionFilter(),
                context.getRequestedProperties(),
                context.getSessionStartTime(),
                theDispatcher.getListenerKey().getConversationId());

        LOG.debug("{} registering with peer {}", this, theServerName);

        connection
            .getServiceLocator()
            .obtainService(CommonServices.SESSION_EVENT_REGISTRATION)
            .sendCommand(request)
            .whenComplete((errors, ex) -> {
                if (ex != null || !ErrorReportList.SUCCESS.equals(errors)) {
                    LOG.warn(
                        "SESSION_EVENT_LISTENER_PEER_REGISTRATION_FAILED",
                        theDispatcher.getListenerKey(),
                        theServerName,
                        ex != null ? ex : errors);
                    forget(peerSessionId);
                    // A new registration is made when the peer next connects.
                    theRouter.removeRegistration(theServerName);
                }
                else {
                    LOG.info("SESSION_EVENT_LISTENER_REGISTERED_PEER", theDispatcher.getListenerKey());
                }
            });
    }

    @Override
    public void onPeerDisconnected(Throwable cause) {
        LOG.debug("{} peer {} disconnected", this, theServerName, cause);
        final InternalSessionId peerSessionId;
        synchronized (this) {
            peerSessionId = thePeerSessionId;
            theConnection = null;
        }
        if (peerSessionId != null) {
            forget(peerSessionId);
        }
        // The sessions of the peer are no longer reported through this registration.
        theOpenSessions.clear();
        theFailedOverSessions.clear();
    }

    @Override
    public boolean onSessionFailedOver(InternalSessionId sessionId) {
        // Only the registration whose peer held the session handles the failover.
        if (theOpenSessions.remove(sessionId)) {
            theFailedOverSessions.add(sessionId);
            return true;
        }
        return false;
    }

    @Override
    public void deregister() {
        final ControllableClusterPeerConnection connection;
        final InternalSessionId peerSessionId;
        synchronized (this) {
            connection = theConnection;
            peerSessionId = thePeerSessionId;
            theConnection = null;
        }

        if (peerSessionId != null) {
            forget(peerSessionId);
        }

        if (connection != null && connection.getCurrentSession() != null) {
            connection
                .getServiceLocator()
                .obtainService(CommonServices.SESSION_EVENT_DEREGISTRATION)
                .sendCommand(theDispatcher.getListenerKey().getConversationId());
            LOG.info("SESSION_EVENT_LISTENER_DEREGISTERED_PEER", theDispatcher.getListenerKey());
        }
    }

    @Override
    public void onEvents(SessionPropertiesEventBatch events) {
        final List<SessionPropertiesEvent> passed = new ArrayList<>(events.getEvents().size());
        for (SessionPropertiesEvent event : events.getEvents()) {
            final InternalSessionId sessionId = event.getSessionId();
            switch (event.getType()) {
            case OPEN:
                theOpenSessions.add(sessionId);
                passed.add(event);
                break;
            case CLOSE:
                theOpenSessions.remove(sessionId);
                // A session that failed over is still open on another server.
                if (!theFailedOverSessions.remove(sessionId)) {
                    passed.add(event);
                }
                break;
            default:
                passed.add(event);
                break;
            }
        }

        if (!passed.isEmpty()) {
            theDispatcher.sendEvents(new SessionPropertiesEventBatch(events.getContext(), passed));
        }
    }

    private void forget(InternalSessionId peerSessionId) {
        synchronized (this) {
            if (peerSessionId.equals(thePeerSessionId)) {
                thePeerSessionId = null;
            }
        }
        theSessionEventServices.localListenerDeregisteredFromPeer(peerSessionId);
    }

    @Override
    public String toString() {
        return "ClusteredSessionEventRegistration [" + theServerName + ", " + theDispatcher.getListenerKey() + "]";
    }
}
