package com.dortaria.diffusion.io.nio;

/**
 * Interface to allow for listening to exceptional conditions with a connector.
 */
public interface ConnectorListener {

    /**
     * A Connector has been removed.
     * 
     * @param connector
     */
    void connectorRemoved(Connector connector);
}
