package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Manages sessions connected to the server.
 */
public interface ClientSessions {

    /**
     * Add a listener for client type events.
     *
     * @param listener the {@link ClientSessionsListener} to be added
     */
    void addListener(ClientSessionsListener listener);

    /**
     * Remove listener for client type events.
     *
     * @param listener the {@link ClientSessionsListener} to be removed
     */
    void removeListener(ClientSessionsListener listener);

    /**
     * Add a listener that will be notified when clients are closed.
     *
     * @param listener the listener
     */
    void addCloseListener(BiConsumer<? super InternalClient, ClientControl.CloseReason> listener);

    /**
     * Add a listener that will be notified when clients are closed.
     *
     * @param listener the listener
     */
    default void addCloseListener(Consumer<? super InternalClient> listener) {
        // The close reason is dropped and the given Consumer is wrapped in a new BiConsumer, which
        // is then registered. The wrapper is created here and not returned, so no caller holds a
        // reference to it. A listener added through this overload therefore cannot be passed to
        // removeCloseListener, and stays registered. Passing the same Consumer twice registers two
        // separate wrappers. Use the BiConsumer overload when the listener must be removable
        // later.
        addCloseListener((client, reason) -> listener.accept(client));
    }

    /**
     * Remove a close listener.
     *
     * @param listener the listener
     */
    void removeCloseListener(BiConsumer<? super InternalClient, ClientControl.CloseReason> listener);

    /**
     * Retrieves the internal client for the given session ID (if available).
     *
     * @param sessionId The session ID
     *
     * @return The internal client (or <code>null</code> if not available)
     */
    InternalClient getInternalClient(SessionId sessionId);

    /**
     * Retrieves the client for the given session ID (if available).
     *
     * @param sessionId The session ID
     *
     * @return The client (or <code>null</code> if not available)
     */
    Client getClient(SessionId sessionId);

    /**
     * Retrieves the internal client with the given token (if available).
     *
     * @param sessionToken The session token
     *
     * @return The internal client (or <code>null</code> if not available)
     */
    InternalClient getInternalClientByToken(SessionToken sessionToken);

    /**
     * Retrieves the client with the given token (if available).
     *
     * @param sessionToken The session token
     *
     * @return The client (or <code>null</code> if not available)
     */
    Client getClientByToken(SessionToken sessionToken);

    /**
     * Retrieves the connected clients.
     *
     * @return A read-only view of the currently connected clients
     */
    Collection<InternalClient> getInternalClients();

    /**
     * Retrieves the connected clients.
     *
     * @return The connected clients
     */
    Collection<Client> getClients();

    /**
     * Returns the total number of clients.
     *
     * @return The total number of clients
     */
    int getNumberOfClients();

    /**
     * Returns the number of connected client sessions.
     *
     * @return The number of connected client sessions
     */
    int getNumberOfConnectedSessions();

    /**
     * Returns the number of connected client sessions to remote server.
     *
     * @return The number of connected client sessions to remote server
     */
    int getNumberOfConnectedRemoteServerSessions();
}
