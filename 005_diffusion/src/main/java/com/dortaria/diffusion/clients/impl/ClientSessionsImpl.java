/*
 * Keeps the server's sessions in a concurrent map keyed by session ID and passes their lifecycle
 * events to two copy-on-write listener lists. put stores a session and reports its creation,
 * notifyConnected and notifyDisconnected only report, and notifyClosed removes the session and
 * then reports the close, first to the session listeners and then to the close listeners. Only
 * InternalClient sessions produce events; other Client objects are stored, looked up and counted
 * but never reported. Lookups by ID read the map directly, while lookup by token and the connected
 * counts scan every stored session.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessionsListener;
import com.dortaria.diffusion.clients.token.SessionToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link MutableClientSessions} held in a map keyed by session ID. Sessions
 * are registered with {@link #put(Client)} and removed when they are closed;
 * the lifecycle events are passed on to the registered listeners.
 */
@ThreadSafe
public final class ClientSessionsImpl implements MutableClientSessions {

    /**
     * A ConcurrentHashMap rejects null keys and values, so put, getClient and getInternalClient
     * throw NullPointerException for a null session ID. A second put with the same ID replaces the
     * earlier entry without reporting the replaced session as closed.
     */
    private final Map<SessionId, Client> theClients = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lets events be delivered while listeners are added or removed on other
     * threads; each delivery walks the list as it was when the loop began. A listener added twice
     * hears each event twice, and one remove drops only one of its entries.
     */
    private final List<ClientSessionsListener> theListeners =
        new CopyOnWriteArrayList<>();

    /**
     * These listeners are told of a close only after every session listener has had
     * onSessionClosed for the same session.
     */
    private final List<BiConsumer<? super InternalClient, ClientControl.CloseReason>> theCloseListeners =
        new CopyOnWriteArrayList<>();

    @Override
    public void addListener(ClientSessionsListener listener) {
        theListeners.add(listener);
    }

    @Override
    public void removeListener(ClientSessionsListener listener) {
        theListeners.remove(listener);
    }

    @Override
    public void addCloseListener(
        BiConsumer<? super InternalClient, ClientControl.CloseReason> listener) {
        theCloseListeners.add(listener);
    }

    @Override
    public void removeCloseListener(
        BiConsumer<? super InternalClient, ClientControl.CloseReason> listener) {
        theCloseListeners.remove(listener);
    }

    @Override
    public void put(Client client) {
        // The session is in the map before any listener hears of it, so a listener that looks it
        // up by ID finds it.
        theClients.put(client.getSessionId(), client);
        if (client instanceof InternalClient) {
            for (ClientSessionsListener listener : theListeners) {
                listener.onSessionCreated((InternalClient) client);
            }
        }
    }

    @Override
    public void notifyConnected(InternalClient session) {
        // The map is not checked or changed here, so the event is passed on even for a session
        // that is not registered.
        for (ClientSessionsListener listener : theListeners) {
            listener.onSessionConnected(session);
        }
    }

    @Override
    public void notifyDisconnected(InternalClient session) {
        for (ClientSessionsListener listener : theListeners) {
            listener.onSessionDisconnected(session);
        }
    }

    @Override
    public void notifyClosed(Client session, ClientControl.CloseReason closeReason) {
        // Only the registered session is removed, not a newer one with the same ID.
        if (!theClients.remove(session.getSessionId(), session)) {
            // remove(key, value) is atomic, so when two threads close the same session only one
            // gets past here and listeners hear of each close at most once. A session already
            // replaced under its ID also stops here.
            return;
        }
        // A non-internal session is removed but reported to nobody.
        if (session instanceof InternalClient) {
            final InternalClient client = (InternalClient) session;
            for (ClientSessionsListener listener : theListeners) {
                listener.onSessionClosed(client, closeReason);
            }
            for (BiConsumer<? super InternalClient, ClientControl.CloseReason> listener : theCloseListeners) {
                listener.accept(client, closeReason);
            }
        }
    }

    @Override
    public InternalClient getInternalClient(SessionId sessionId) {
        final Client client = theClients.get(sessionId);
        // Returns null both for an unknown ID and for a stored non-internal client, so callers
        // cannot tell the two apart.
        return client instanceof InternalClient ? (InternalClient) client : null;
    }

    @Override
    public Client getClient(SessionId sessionId) {
        return theClients.get(sessionId);
    }

    @Override
    public InternalClient getInternalClientByToken(SessionToken sessionToken) {
        final Client client = getClientByToken(sessionToken);
        return client instanceof InternalClient ? (InternalClient) client : null;
    }

    @Override
    public Client getClientByToken(SessionToken sessionToken) {
        // A session may replace its token at any time, so the current tokens are compared.
        for (Client client : theClients.values()) {
            // Each call scans every session. A session whose token is null is skipped, but a null
            // argument throws. If two sessions share a token, map iteration order decides which
            // one is returned.
            if (sessionToken.equals(client.getSessionToken())) {
                return client;
            }
        }
        return null;
    }

    @Override
    public Collection<InternalClient> getInternalClients() {
        // A copy taken now: sessions put or closed later do not appear in it.
        final List<InternalClient> result = new ArrayList<>();
        for (Client client : theClients.values()) {
            if (client instanceof InternalClient) {
                result.add((InternalClient) client);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public Collection<Client> getClients() {
        // Unlike getInternalClients, this is a read-only view of the live map, so it reflects
        // later puts and closes.
        return Collections.unmodifiableCollection(theClients.values());
    }

    @Override
    public int getNumberOfClients() {
        // Includes disconnected and non-internal sessions.
        return theClients.size();
    }

    @Override
    public int getNumberOfConnectedSessions() {
        int result = 0;
        // The map's iteration is weakly consistent, so a session put or closed during the loop may
        // or may not be counted.
        for (Client client : theClients.values()) {
            if (client.isConnected()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public int getNumberOfConnectedRemoteServerSessions() {
        int result = 0;
        for (Client client : theClients.values()) {
            // A session counts only if it is both connected and a remote server client.
            if (client.isConnected() && client.isRemoteServerClient()) {
                result++;
            }
        }
        return result;
    }
}
