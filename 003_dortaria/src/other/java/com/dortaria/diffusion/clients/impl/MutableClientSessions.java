package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.manager.ClientSessions;

/**
 * A mutable client session registry.
 *
 */
interface MutableClientSessions extends ClientSessions {

    /**
     * Adds a Session.
     */
    void put(SessionId id, ClientPackageInterface session);

    /**
     * Removes a Session
     *
     * @return The removed Session or null if there was no Session with that id
     */
    ClientPackageInterface remove(SessionId id);

    /**
     * Gets a Session
     */
    ClientPackageInterface getClient(SessionId sessionId);

}
