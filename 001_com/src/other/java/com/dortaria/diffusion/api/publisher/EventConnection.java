package com.dortaria.diffusion.api.publisher;

/**
 * Essential information pertaining to an event connection.
 */
public interface EventConnection {

    /**
     * @return the name of the connector for this connection
     */
    String getConnectorName();

    /**
     * @return the ID of this connection
     */
    String getId();
}
