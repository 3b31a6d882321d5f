package com.dortaria.diffusion.client.details;

import java.util.Set;

/**
 * Gives information specific to one session.
 * @deprecated
 */
@Deprecated
public interface SessionDetails {

    /**
     * Returns a set containing the details which are available from the
     * session.
     *
     * @return the set of details which are available from the session
     */
    Set<DetailType> availableDetails();

    /**
     * Returns the summary of the session.
     *
     * @return a summary containing broad information about the session
     */
    ClientSummary getSummary();

    /**
     * Returns the location of the client that started the session. This could
     * be provided based on the IP address of the client, the client location
     * supplied directly by the client, or a combination of both clues.
     *
     * @return the location of the client that started the session
     */
    ClientLocation getLocation();

    /**
     * Returns the name of the Diffusion data connector that is being used to
     * provide data to a session.
     *
     * @return the name of the Diffusion data connector that is being used to
     *         provide data to a session
     */
    String getConnectorName();

    /**
     * Returns the name of the Diffusion server that is managing a session.
     *
     * @return the name of the Diffusion server that is managing a session
     */
    String getServerName();

    /**
     * In cases where not all details are available, for instance, where the
     * level of data being requested is not available for a specific session,
     * or the user doesn't have adequate permissions, the availability of the
     * required type can be tested.
     */
    enum DetailType {

        /**
         * Broad information about the session. It specifies the type of
         * transport being used, the type of client and its version and the
         * options which are supported.
         */
        SUMMARY,

        /**
         * Information about the provenance of the client such as
         * its host name, its address and its country.
         */
        LOCATION,

        /**
         * The connector that data is being provided to the session from.
         */
        CONNECTOR_NAME,

        /**
         * The server on which the session was created.
         */
        SERVER_NAME
    }
}
