package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;

/**
 * {@link ClientSessions} that provides methods to update its contents.
 *
 */
public interface MutableClientSessions extends ClientSessions, LifecycleNotification {

    /**
     * Registers a session.
     *
     * @param client the session to register.
     */
    void put(Client client);
}
