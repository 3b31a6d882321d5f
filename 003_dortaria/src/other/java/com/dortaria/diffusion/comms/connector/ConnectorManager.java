package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.io.nio.Connector;

/**
 * Manages connector definitions.
 *
 *
 */
public final class ConnectorManager {

    public static final int SILVERLIGHT_POLICY_PORT = 943;

    /**
     * The one and only instance.
     */
    private static ConnectorManagerImpl theInstance = new ConnectorManagerImpl();

    /**
     * Private constructor.
     */
    private ConnectorManager() {
    }

    /**
     * Start the connector manager. Loads the configured connectors.
     *
     * @throws ConfigException on error
     */
    public static void start() throws ConfigException {
        theInstance.start();
    }

    /**
     * Stops the connector manager and all connectors.
     */
    public static void close() {
        theInstance.close();
    }

    /**
     * @param name the connector name
     *
     * @return the connector
     */
    public static Connector getConnector(String name) {
        return theInstance.getConnector(name);
    }


}
