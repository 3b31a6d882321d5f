package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.Collection;

/**
 * Interface to manage the set of connected InternalClient instances.
 */
public interface ClientSessions {

    /**
     * Gets the InternalClient instance for the provided SessionID.
     *
     * @param sessionId Session ID
     * @return InternalClient or null if not present
     */
    InternalClient getClient(SessionId sessionId);

    /**
     * Gets the collection of all InternalClient instances.
     *
     * @return Collection of InternalClient instances
     */
    Collection<InternalClient> getClients();

    /**
     * Gets the number of InternalClient instances.
     *
     * @return the number of connected Clients
     */
    int getNumberOfClients();

    /**
     * Gets the collection of InternalClient instances of the provided
     * category.
     *
     * @param category Category of {@link InternalClient} to return
     * @return Collection of InternalClient instances of the provided
     * category
     */
    Collection<InternalClient> getClients(ConnectionCategory category);

    /**
     * Gets the collection of InternalClient instances with the provided
     * principal authenticated.
     *
     * @param principal Principal
     * @return Collection of InternalClient instances with the provided
     * principal authenticated
     */
    Collection<InternalClient> getClients(String principal);
}
