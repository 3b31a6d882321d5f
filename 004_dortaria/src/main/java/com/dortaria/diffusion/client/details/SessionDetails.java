package com.dortaria.diffusion.client.details;

import java.util.Set;

/**
 * Provides detailed information about a client session.
 */
public interface SessionDetails {

    /**
     * An Enum of all possible detail types.
     */
    enum DetailType {

        /** Summary details. */
        SUMMARY,

        /** Client location. */
        LOCATION,

        /** The name of the connector used to connect this session. */
        CONNECTOR_NAME,

        /** The name of the server to which this session is connected. */
        SERVER_NAME,
    }

    /**
     * Provides the set of details available for this session.
     * 
     * @return A <code>Set</code> of <code>DetailType</code>s.
     */
    Set<DetailType> availableDetails();

    /**
     * Provides summary details about the session.
     * 
     * @return The {@link ClientSummary}.
     */
    ClientSummary getSummary();

    /**
     * Provides location details about the client session.
     * 
     * @return The {@link ClientLocation}.
     */
    ClientLocation getLocation();

    /**
     * Provides name of the connector used to connect this client.
     * 
     * @return The connector name.
     */
    String getConnectorName();

    /**
     * Provides name of the server to which this session is connected.
     * 
     * @return The server name.
     */
    String getServerName();
}
