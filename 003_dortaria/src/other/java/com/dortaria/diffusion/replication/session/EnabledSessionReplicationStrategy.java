/*
 * Mirrors session records and their topic selections into the SessionReplicationService so a
 * server can later take a session over. createSession adds a session's info to the service and
 * attaches a selection listener that forwards each later subscribe or unsubscribe. reassignSession
 * claims a session already in the service, replays its stored selections onto the client, then
 * attaches the same kind of listener. localIdsReplicated holds the sessions this instance
 * replicates along with their listeners, and onSelectionEvent forwards only for those sessions.
 * start wires up deletion on client close and delayed cleanup when a cluster member closes.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.replication.MasterService;
import com.dortaria.diffusion.replication.ReplicationProvider;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.TopicSelectionEvent;
import com.dortaria.diffusion.threads.BackgroundThreadPool;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.topics.selections.SelectionListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SessionReplicationStrategy} that replicates sessions and their selections through the
 * {@link SessionReplicationService}.
 */
public final class EnabledSessionReplicationStrategy implements SessionReplicationStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(EnabledSessionReplicationStrategy.class);
    /**
     * Delay in milliseconds (30 s) between a cluster member closing and removal of that member's
     * sessions from the service.
     */
    private static final long FAILOVER_TIMEOUT = 30000L;

    private final SessionReplicationService service;
    private final MasterService masterService;
    /**
     * Maps each session ID to the listener attached to that client. An entry marks a session as
     * replicated by this instance, and the stored listener is the one deleteSession detaches.
     */
    private final Map<SessionId, SelectionListener> localIdsReplicated = new ConcurrentHashMap<>();
    private final ServerEventManager eventManager;
    private final BackgroundThreadPool threadPool;

    /**
     * Constructor.
     *
     * @param provider {@link ReplicationProvider}
     * @param eventManager {@link ServerEventManager}
     * @param threadPoolManager {@link ThreadPoolManager}
     * @throws APIException If failure to retrieve {@link SessionReplicationService}
     */
    public EnabledSessionReplicationStrategy(
            ReplicationProvider provider,
            ServerEventManager eventManager,
            ThreadPoolManager threadPoolManager) throws APIException {

        service = provider.getSessionReplicationService();
        masterService = provider.getMasterService();
        this.eventManager = eventManager;
        threadPool = threadPoolManager.getBackgroundPool();
    }

    @Override
    public boolean createSession(final InternalClient client) {

        // The second argument is true when the client has a peer session.
        ClientInfo clientInfo = new ClientInfo(
                client.getSessionId(),
                client.getPeerSession() != null,
                client.getConnectionType(),
                client.getConnectorName());

        final SessionId sessionId = client.getSessionId();
        // The map check comes first, so a session already replicated here is rejected without
        // calling service.add. If the service refuses the add, no listener is attached and nothing
        // is recorded.
        if (localIdsReplicated.containsKey(sessionId) || !service.add(clientInfo)) {
            return false;
        }

        final SelectionListener sl = new SelectionListener() {

            @Override
            public void onSelection(String selection, boolean subscribe) {
                onSelectionEvent(sessionId, selection, subscribe);
            }
        };

        // Recording the session before attaching the listener means any event the listener passes
        // on already finds the session in the map and is forwarded.
        localIdsReplicated.put(sessionId, sl);
        client.addSelectionListener(sl);
        return true;
    }

    @Override
    public boolean deleteSession(final InternalClient client) {
        SessionId sessionId = client.getSessionId();
        // Sessions never created or reassigned here, and repeat deletes, return false without
        // touching the service.
        if (!localIdsReplicated.containsKey(sessionId)) {
            return false;
        }

        service.remove(sessionId);
        // The map removal returns the listener stored for this session, which is the same one that
        // is then detached from the client.
        client.removeSelectionListener(localIdsReplicated.remove(sessionId));
        return true;
    }

    @Override
    public boolean reassignSession(InternalClient client) {

        if (client == null) {
            return false;
        }

        final SessionId sessionId = client.getSessionId();
        if (localIdsReplicated.containsKey(sessionId)) {
            return false; // Already replicated from this server
        }

        // The stored selections are applied only after the service accepts this server as owner;
        // otherwise the client is left unchanged.
        if (!service.assignToMe(sessionId)) {
            LOG.debug("Failed to reassign server of session {}", client);
            return false; // if we fail to assign we can't allow the session to be reassigned
        }

        // Failed over, now add the subscriptions to the session
        List<? extends TopicSelectionEvent> subs = service.getSelectionsFor(sessionId);
        // Selections are replayed in the order the service returns them. Each becomes either a
        // subscribe (with false as the second argument) or an unsubscribe on a TopicSet built from
        // the stored selector. This runs before the listener below is attached, so the replay is
        // not forwarded back through it.
        for (TopicSelectionEvent s : subs) {
            TopicSet ts = new TopicSet(s.selector());
            if (s.subscribe()) {
                client.subscribe(ts, false);
            } else {
                client.unsubscribe(ts);
            }
        }

        SelectionListener sl = new SelectionListener() {
            @Override
            public void onSelection(String selection, boolean subscribe) {
                onSelectionEvent(sessionId, selection, subscribe);
            }
        };

        localIdsReplicated.put(sessionId, sl);
        client.addSelectionListener(sl);
        return true;
    }

    /**
     * Aligns selection events with the Session Replication service view of the session.
     *
     * @param sessionId sessionId of the session to notify subscriptions of
     * @param selection the selected path
     * @param subscribe if the subscriptions is to be added
     */
    /* package */ 
    void onSelectionEvent(SessionId sessionId, String selection, boolean subscribe) {
        // The first character is dropped before comparing, so for example a selection "+@" becomes
        // "@" and returns here without reaching the service.
        if (selection.substring(1).equals("@")) {
            return; // Selections of "@" are not replicated
        }

        // Events for sessions not in the map are dropped rather than sent to the service.
        if (localIdsReplicated.containsKey(sessionId)) {
            service.updateSelections(sessionId, selection, subscribe);
        }
    }

    @Override
    public ClientInfo getClientInfo(SessionId sessionId) {
        return service.getClientInfo(sessionId);
    }

    @PostConstruct
    public void start() {

        LOG.debug("Starting Session Replication");
        
        final ClientListener cl = new DefaultClientListener() {

            @Override
            public void clientClosed(Client client) {
                // Every closed client goes through deleteSession, which returns false for clients
                // this instance does not replicate.
                deleteSession((InternalClient) client);
            }
        };

        eventManager.addListener(cl, threadPool, 1);

        masterService.addClusterMemberListener(new MasterService.ClusterMemberListener() {
            @Override
            public void onMemeberClose(final String uuid) {
                // Cleanup of the closed member's sessions runs once on the background pool after
                // FAILOVER_TIMEOUT, not on the notifying thread.
                threadPool.schedule(new RunnableTask() {

                    @Override
                    public void run() {
                        service.removeAllSessions(uuid);
                    }
                }, FAILOVER_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        });
    }
}
