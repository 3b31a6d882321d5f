package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * Maps the sessions of the cluster to the servers that host them.
 */
public interface ClusterSessionToServerMapping {

    /**
     * @param sessionId the session
     * @return the id of the cluster member that hosts the session, or null if
     *         the session is not known
     */
    String get(SessionId sessionId);
}
