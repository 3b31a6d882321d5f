package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;

/**
 * The manager for the client multiplexer.
 *
 * This manager will load balance the clients between the available
 * client multiplexers.
 */
public final class ClientMultiplexerManager {

    // Singleton Instance
    private static volatile ClientMultiplexerManager theInstance;

    // The multiplexers
    private ClientMultiplexer[] theMultiplexers;

    // Number of multiplexers
    private int theNumberOfMultiplexers = 0;

    // The index of the last client multiplexer which was assigned a client
    private volatile int theMultiplexerIndex = 0;


    /**
     * The singleton instance.
     *
     * @return Instance
     */
    @SuppressWarnings("PMD.NonThreadSafeSingleton")
    private static ClientMultiplexerManager instance() {

        // The instance is created lazily with a double check. The constructor also starts every
        // multiplexer thread, so the first call to any static method triggers that.
        if (theInstance == null) {

            synchronized (ClientMultiplexerManager.class) {

                if (theInstance == null) {

                    theInstance = new ClientMultiplexerManager();
                }
            }
        }

        return theInstance;
    }

    /*
     * Constructor - singleton
     */
    private ClientMultiplexerManager() {

        try {

            theNumberOfMultiplexers = DiffusionProperties.getClientMultiplexersSize();
        }
        catch (Exception ex) {

            Logs.getLogger().severe("Invalid number of client multiplexers - default assumed", ex);

            // This fallback of two multiplexers applies when the property cannot be read.
            theNumberOfMultiplexers = 2;
        }

        theMultiplexers = new ClientMultiplexer[theNumberOfMultiplexers];
        ClientMultiplexer clientMultiplexer = null;

        // Create, configure and start the multiplexers
        for (int i = 0; i < theNumberOfMultiplexers; i++) {

            try {

                // Ids start at 1, so with three multiplexers the names are "Client Multiplexer 1"
                // to "Client Multiplexer 3".
                clientMultiplexer = new ClientMultiplexer(Integer.toString(i + 1));
                clientMultiplexer.start();
                // A multiplexer is stored in the array only after start returns.
                theMultiplexers[i] = clientMultiplexer;
            }
            catch (Throwable ex) {

                // Dump to standard error in case of logging error
                ex.printStackTrace();
            }
        }
    }

    /**
     * Register a client with a client multiplexer.
     *
     * @param client The client to register with the client multiplexer
     *
     */
    public static void registerClient(ClientImpl client) {

        instance().registerClientImpl(client);
    }

    /**
     * The index is pre-incremented. With 2 multiplexers, the first client goes to slot 1, the
     * second to slot 0 and the third to slot 1.
     */
    private void registerClientImpl(ClientImpl client) {

        // Select the next client multiplexer to use - round robin distribution of clients across multiplexers
        ClientMultiplexer multiplexer = theMultiplexers[(++theMultiplexerIndex & Integer.MAX_VALUE) % theNumberOfMultiplexers];

        // Register the client with the multiplexer
        multiplexer.register(client);

        // Store the multiplexer assigned to the client
        client.setClientMultiplexer(multiplexer);
    }

    /**
     * Unregister a client with a client multiplexer.
     *
     * @param client The client to unregister with the client multiplexer
     *
     */
    public static void unregisterClient(ClientImpl client) {

        instance().unregisterClientImpl(client);
    }

    private void unregisterClientImpl(ClientImpl client) {

        // Get the multiplexer assigned to the client
        ClientMultiplexer multiplexer = client.getClientMultiplexer();

        // Unregister the client from the multiplexer
        if (multiplexer != null) {

            multiplexer.unregister(client);

            // Clearing the reference makes a second unregister do nothing, because the null check
            // skips it.
            client.setClientMultiplexer(null);
        }
    }

    /**
     * Wakeup all the client multiplexers
     */
    public static void wakeup() {

        instance().wakeupImpl();
    }

    private void wakeupImpl() {

        for (int i = 0; i < theNumberOfMultiplexers; i++) {

            // Each selector is woken so it rechecks for idle clients with messages.
            theMultiplexers[i].wakeup();
        }
    }

    /**
     * Shutdown the multiplexers.
     */
    public static void closeClientMultiplexerManager() {

        instance().closeClientMultiplexerManagerImpl();
    }

    private void closeClientMultiplexerManagerImpl() {

        // Stop and close all client multiplexers
        for (int i = 0; i < theNumberOfMultiplexers; i++) {

            // stop empties each selector, but registered clients keep their multiplexer reference.
            theMultiplexers[i].stop();
        }
    }

    /**
     * Kickstart the manager.
     */
    public static void kickstart() {

        // Trigger the singleton
        instance();
    }
}
