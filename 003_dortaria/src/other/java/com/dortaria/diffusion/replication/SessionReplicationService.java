package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.List;

/**
 * Methods for replicating and reassigning sessions.
 *
 * The replicated collection will not emit events for local sessions,
 * nor will it record the selections made for them.
 *
 */
public interface SessionReplicationService {

    /**
     * Add a session to the replicated pool.
     *
     * @param client
     *          Client info to replicate
     * @return True if the session was added to the replicated pool
     */
    boolean add(ClientInfo client);

    /**
     * Update the topic selections made by a session.
     *
     * @param sessionId
     *          The ID of the session making the selection
     * @param selection
     *          The selector expression
     * @param subscribe
     *          True if subscribing to the topic, false otherwise
     */
    void updateSelections(SessionId sessionId, String selection, boolean subscribe);

    /**
     * Remove a session from the replicated pool.
     * @param sessionId
     *          The id of the session to remove
     */
    void remove(SessionId sessionId);

    /**
     * Return the topic selections that a clients session has made.
     * @param sessionId
     *          The id of the session to find selections for
     * @return The list of selections made by a session
     */
    List<? extends TopicSelectionEvent> getSelectionsFor(SessionId sessionId);

    /**
     * Take replicated session info and assign control of the
     * session to this server.
     * @param sessionId The id of the session to assign to this server
     * @return  True if the session is successfully assigned
     */
    boolean assignToMe(SessionId sessionId);

    /**
     * Retrieve the client info object for a sessionId.
     *
     * @param sessionId
     *          The session ID to query
     * @return the client information at the time the session was added
     */
    ClientInfo getClientInfo(SessionId sessionId);

    /**
     * Remove all sessions that do not belong to this server.
     *
     * @param server
     *          The server whose sessions are to be removed
     */
    void removeAllSessions(String server);
}
