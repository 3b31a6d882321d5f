package com.dortaria.diffusion.comms.connector;

/**
 * Provides access to the server's connectors by name.
 */
public interface ConnectorManager {

    /**
     * Returns the Connector with the given name.
     *
     * @param name the name of the Connector in the configuration
     * @return a connector with the specified name
     */
    Connector getConnector(String name);

    /**
     * A listener for when a Connector has been started.
     *
     */
    interface Listener {

        /**
         * Called when a connector has been started.
         * @param connector a server connector
         */
        void onStarted(Connector connector);
    }
}
