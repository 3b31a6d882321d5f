package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.clients.ClientImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The selector of clients. This selector only selects clients which
 * were registered with it.
 */
class ClientSelector {

    // The clients to select
    private ConcurrentHashMap<ClientImpl, ClientImpl> theClients;

    // Mutex to limit selector cpu churn
    private Object theMutex = new Object();


    /**
     * Construct
     */
    ClientSelector() {

        theClients = new ConcurrentHashMap<ClientImpl, ClientImpl>();
    }

    /**
     * Wake up the selector if it is waiting.
     */
    void wakeup() {

        synchronized (theMutex) {

            // notify requires holding theMutex. It wakes one thread blocked in select.
            theMutex.notify();
        }
    }

    /**
     * Register a client with the selector--making it eligible
     * for selection.
     * @param client The client
     */
    void register(ClientImpl client) {

        // The key and value are the same client, so the map acts as a concurrent set. Registering
        // a client twice still leaves one entry.
        theClients.put(client, client);
    }

    /**
     * Unregister a client with the selector--making it not
     * eligible for selection.
     * @param client The client
     */
    void unregister(ClientImpl client) {

        theClients.remove(client);
    }

    /**
     * Get the list of ready clients. If no client is ready this will
     * block until the selector is woken up, so the list may be empty.
     * @return The list of ready clients
     */
    List<ClientImpl> select() {

        // Return at once if at least one client is ready
        if (hasReadyClients()) {

            return generateReadyClients();
        }

        // Block until woken up
        synchronized (theMutex) {

            try {

                // There is no timeout, so the thread returns only after wakeup is called, either
                // directly or by the waker.
                if (!hasReadyClients()) {

                    theMutex.wait();
                }
            }
            catch (InterruptedException ignore) {

                //Ignore
            }
        }

        // The list is rebuilt after waking and may be empty if no client became ready.
        return generateReadyClients();
    }

    /*
     * Generates a list of ready clients
     */
    private List<ClientImpl> generateReadyClients() {

        // Select
        List<ClientImpl> readyClients = new ArrayList<ClientImpl>();

        // Iterating the ConcurrentHashMap key set does not throw if clients register or unregister
        // during the loop. Each client's ready state is read at the moment it is checked.
        for (ClientImpl client : theClients.keySet()) {

            if ((client.hasMessages()) && (client.isIdle())) {

                readyClients.add(client);
            }
        }

        return readyClients;
    }

    /*
     * Are there any idle clients with queued messages?
     */
    private boolean hasReadyClients() {

        // This uses the same test as generateReadyClients but stops at the first match and builds
        // no list.
        for (ClientImpl client : theClients.keySet()) {

            if ((client.hasMessages()) && (client.isIdle())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Close the selector gracefully
     */
    void closeSelector() {

        // With the clients dropped, any later select finds nothing ready.
        theClients.clear();
    }
}
