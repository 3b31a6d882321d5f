package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;

/**
 * A listener for client events.
 */
public interface ClientSessionsListener {

    /**
     * Notifies that a client has been created.
     *
     * @param client The client that has been created
     */
    void onSessionCreated(InternalClient client);

    /**
     * Notifies that a client has connected.
     *
     * @param client The client that has connected
     */
    void onSessionConnected(InternalClient client);

    /**
     * Notifies that a client has disconnected.
     *
     * @param client The client that has disconnected
     */
    void onSessionDisconnected(InternalClient client);

    /**
     * Notifies that a client has been closed.
     *
     * @param client The client that has been closed
     * @param closeReason The reason the client was closed
     */
    void onSessionClosed(InternalClient client, ClientControl.CloseReason closeReason);
}
