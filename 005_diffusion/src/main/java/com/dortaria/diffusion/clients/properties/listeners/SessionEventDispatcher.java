package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;

import java.util.Collection;

/**
 * Interface for dispatchers receiving session events.
 *
 */
/* package */ interface SessionEventDispatcher extends SessionEventNotifier, SessionEventSender {

    /**
     * @return The key for this listener registration
     */
    SessionEventListenerKey getListenerKey();

    /**
     * @return The context this listener was registered with
     */
    SessionEventListenerContext getListenerContext();

    /**
     * Initialise the listener with events for all the existing sessions.
     *
     * @param sessions a list of the clients to send events for
     */
    void initialise(Collection<Client> sessions);

    /**
     * Close the listener, triggering service deregistration, resource release, etc.
     */
    void close();
}
