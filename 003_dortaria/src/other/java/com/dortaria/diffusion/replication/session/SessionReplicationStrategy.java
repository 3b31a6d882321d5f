package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;

/**
 * A strategy for replicating events for sessions on diffusion server.
 */
public interface SessionReplicationStrategy {

    /**
     * Gets {@link ClientInfo} for a given sessionID.
     * 
     * @param sessionId the session ID for the client of interest
     * @return the ClientInfo for the given sessionID
     */
    ClientInfo getClientInfo(SessionId sessionId);
    
    /**
     * Handles when a client has been created.
     * 
     * @param client new client
     * @return {@code true} if the create was successful
     */
    boolean createSession(InternalClient client);

    /**
     * Handles when a client closes.
     * 
     * @param client closed client
     * @return {@code true} if the delete was successful
     */
    boolean deleteSession(InternalClient client);

    /**
     * Attempts to register the diffusion server as the owner of the client. This will fail if 
     * the client is already replicated from this diffusion server or if the assignment fails.
     * 
     * @param client the client to take ownership of
     * @return {@code true} iff ownership was taken and the diffusion server should proceed with
     *   the client
     */
    boolean reassignSession(InternalClient client);

}
