/*
 * Keeps a thread-safe registry of clients keyed by session id in a ConcurrentHashMap. Lookups,
 * puts and removes go straight to the map. The listing methods either return a read-only view of
 * all clients or build a filtered list by connection category or connector name. An empty map
 * always yields the shared empty list.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation using ConcurrentHashMap
 */
@ThreadSafe
public class ClientSessionsImpl implements MutableClientSessions {

    /**
     * The map starts small, with capacity 4 and a concurrency level of 1.
     */
    private final Map<SessionId, ClientPackageInterface> clients =
            new ConcurrentHashMap<SessionId, ClientPackageInterface>(4, 0.75f, 1);

    @Override
    public ClientPackageInterface getClient(SessionId sessionId) {
        return clients.get(sessionId);
    }

    @Override
    public Collection<InternalClient> getClients() {
        // An empty registry returns the shared immutable empty list and builds no view.
        if(clients.isEmpty()){
            return Collections.emptyList();
        }
        else{
            // This is a live read-only view: later puts and removes show through it.
            return Collections.<InternalClient>unmodifiableCollection(clients.values());
        }
    }

    @Override
    public int getNumberOfClients(){
        // the assumption is that as this is threadsafe, this is going to be just a wee bit inaccurate, but let's see..
        return clients.size();
    }

    @Override
    public Collection<InternalClient> getClients(ConnectionCategory category) {
        if(clients.isEmpty()){
            return Collections.emptyList();
        }
        else{
            final List<InternalClient> result = new ArrayList<InternalClient>();
            // Iteration over the map's values is weakly consistent, so clients added or removed
            // during the scan may or may not appear.
            for(final InternalClient client: clients.values()){
                if(client.getConnectionType().isCategory(category)){
                    result.add(client);
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    @Override
    public Collection<InternalClient> getClients(String connectorName) {
        if(clients.isEmpty()){
            return Collections.emptyList();
        }
        else{
            final List<InternalClient> result = new ArrayList<InternalClient>();
            for(final InternalClient client: clients.values()){
                // A null connectorName never matches, because equals returns false for null.
                if(client.getConnectorName().equals(connectorName)){
                    result.add(client);
                }
            }
            // Unlike the category variant, this list is returned without an unmodifiable wrapper.
            return result;
        }
    }

    @Override
    public void put(SessionId sessionId, ClientPackageInterface client) {
        // A second put with the same session id replaces the earlier client.
        clients.put(sessionId, client);
    }

    @Override
    public ClientPackageInterface remove(SessionId sessionId) {
        // Returns the removed client, or null if none was registered under that id.
        return clients.remove(sessionId);
    }

}
