package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.ClientCategory;
import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.events.ClientClosedEvent;
import com.dortaria.diffusion.publisher.events.ClientConnectedEvent;
import com.dortaria.diffusion.publisher.events.ClientPingEvent;
import com.dortaria.diffusion.publisher.events.ClientQueueThresholdEvent;
import com.dortaria.diffusion.publisher.events.ClientResolvedEvent;
import com.dortaria.diffusion.publisher.events.ClientSubscriptionInvalidEvent;
import com.dortaria.diffusion.whois.WhoIs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client manager handles the register of clients and notifies publishers
 * of client events
 * 
 */
public final class ClientManager {

    private static volatile ClientManager theInstance;

    /** register of all clients (keyed by clientID) */
    private Map<String, ClientImpl> theClients = Collections.synchronizedMap(new LinkedHashMap<String, ClientImpl>());

    /**
     * Created on first use, at most once, under the class lock.
     */
    private static ClientManager instance() {
        if (theInstance == null) {
            synchronized (ClientManager.class) {
                if (theInstance == null) {
                    theInstance = new ClientManager();
                }
            }
        }
        return theInstance;
    }

    /**
     * Constructs the singleton client manager.
     */
    private ClientManager() {
        /* Only support calls to static methods */}

    /**
     * Handler for clients connection
     * 
     * @param client the connected client
     */
    public static void clientConnected(ClientImpl client) {
        instance().clientConnectedImpl(client);
    }

    /**
     * The client is registered before publishers are notified, so getClient finds it while the
     * connected event is handled. An ID that is already registered is replaced without a closed
     * event for the earlier client.
     */
    private void clientConnectedImpl(ClientImpl client) {
        // Add the client to the register
        theClients.put(client.getClientID(), client);

        // notify listeners of this event
        PublisherManager.notifyClientEvent(new ClientConnectedEvent(client));

        // Request resolution of client's remote address (if resolution is
        // needed for Who-Is)
        WhoIs.requestLookup(client.getRemoteAddress(), client);
    }

    /**
     * Handler for client closures
     * 
     * @param client the closed client
     */
    public static void clientClosed(ClientImpl client) {
        instance().clientClosedImpl(client);
    }

    private void clientClosedImpl(ClientImpl client) {
        // Group removal happens even when the client has no ID or was never registered.
        client.removeFromClientGroups();

        // Remove the client from the register
        String clientId = client.getClientID();
        if (clientId != null) {
            // Only a removal that actually found an entry fires ClientClosedEvent, so closing the
            // same client a second time raises no second event.
            ClientImpl clientRemoved = theClients.remove(clientId);
            // Notify listeners of this event
            if (clientRemoved != null) {
                PublisherManager.notifyClientEvent(new ClientClosedEvent(client));
            }
        }
    }

    /**
     * Handler for invalid subscriptions
     * 
     * @param client the client
     * @param topicPath the topic that could not be subscribed to
     */
    public static void invalidSubscription(ClientImpl client, String topicPath) {
        instance().invalidSubcriptionImpl(client, topicPath);
    }

    /**
     * This handler and the resolved, ping and threshold handlers below only forward events to
     * PublisherManager; the register itself is not changed.
     */
    private void invalidSubcriptionImpl(ClientImpl client, String topicPath) {
        // Notify listeners of this event
        PublisherManager.notifyClientEvent(new ClientSubscriptionInvalidEvent(client,
            topicPath));
    }

    /**
     * Handler for successful resolution of a client IP address
     * 
     * @param client the client
     */
    public static void clientResolved(ClientImpl client) {
        instance().clientResolvedImpl(client);
    }

    private void clientResolvedImpl(ClientImpl client) {
        // Notify listeners of this event
        PublisherManager.notifyClientEvent(new ClientResolvedEvent(client));
    }

    /**
     * Handler for a received ping response
     * 
     * @param client the client
     * @param message the ping response
     */
    public static void clientPingResponse(ClientImpl client, ClientPingMessage message) {
        instance().clientPingResponseImpl(client, message);
    }

    private void clientPingResponseImpl(ClientImpl client, ClientPingMessage message) {
        // Notify listeners of this event
        PublisherManager.notifyClientEvent(new ClientPingEvent(client, message));
    }

    /**
     * Handler for queue threshold event
     * 
     * @param client the client
     * @param isUpperThreshold whether the upper threshold was reached
     * @param queueSize the threshold value
     */
    public static void clientQueueThresholdReached(ClientImpl client, boolean isUpperThreshold, int queueSize) {
        instance().clientQueueThresholdReachedImpl(client,
            isUpperThreshold,
            queueSize);
    }

    private void clientQueueThresholdReachedImpl(ClientImpl client, boolean isUpperThreshold, int queueSize) {
        // Notify listeners of this event
        PublisherManager.notifyClientEvent(new ClientQueueThresholdEvent(client,
            isUpperThreshold,
            queueSize));
    }

    /**
     * Returns null when no client is registered under the ID.
     */
    public static ClientImpl getClient(String clientId) {
        return instance().getClientImpl(clientId);
    }

    /**
     * Gets the client with the given client Id
     * 
     * @param clientId the client Id
     * @return the client (returns null if a client is not found matching the
     *         ID)
     */
    private ClientImpl getClientImpl(String clientId) {
        return theClients.get(clientId);
    }

    public static List<Client> getClients() {
        return instance().getClientsImpl();
    }

    /**
     * Gets a list of all the clients
     * 
     * @return the clients
     */
    private List<Client> getClientsImpl() {
        // Iterating a synchronizedMap's values requires holding the map's lock. The copy gives
        // callers a snapshot in connection order.
        synchronized (theClients) {
            return new ArrayList<Client>(theClients.values());
        }

    }

    public static int getNumberOfClients() {
        return instance().getNumberOfClientsSupport();
    }

    /**
     * Gets the number of all clients
     * 
     * @return the number of clients
     */
    private int getNumberOfClientsSupport() {
        return theClients.size();
    }

    public static List<Client> getClients(ClientType clientType) {
        return instance().getClientsImpl(clientType);
    }

    /**
     * Gets a list of all the clients in the given client type
     * 
     * @param clientType the client type
     * @return a list of all the clients
     */
    private List<Client> getClientsImpl(ClientType clientType) {
        List<Client> filteredClients = new ArrayList<Client>();

        // Filters a snapshot, so clients that connect or close during the pass do not affect it.
        for (Client client : getClientsImpl()) {
            if (client.getClientType() == clientType) {
                filteredClients.add(client);
            }
        }
        return filteredClients;
    }

    public static List<Client> getClients(ClientCategory category) {
        return instance().getClientsImpl(category);
    }

    /**
     * Gets a list of all the clients in the given client category
     * 
     * @param category the client category
     * @return a list of all the clients
     */
    private List<Client> getClientsImpl(ClientCategory category) {
        List<Client> filteredClients = new ArrayList<Client>();

        for (Client client : getClientsImpl()) {
            // Every registered client must have a non-null client type, or this throws.
            if (client.getClientType().isCategory(category)) {
                filteredClients.add(client);
            }
        }
        return filteredClients;
    }
}
