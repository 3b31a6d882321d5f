/*
 * Holds the ordered list of server details for one external client connection and, as failover
 * proceeds, builds the outbound controller for the next entry. selectNextController moves one
 * entry along the list per call. resetControllers and setServerDetails return to the start, and
 * getServerDetails reports the entry last selected. Each controller it creates receives this
 * object and the credentials held at that moment, and calls back into it with client IDs, messages
 * and state changes.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.HTTPServerDetails;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.api.connection.WSServerDetails;
import com.dortaria.diffusion.api.internal.OutboundConnectionController;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionController;

/**
 * ExternalClientConnection implementation.
 */
public final class ExternalClientConnectionImpl extends ServerConnectionImpl {
    /** Server details supplied to connection */
    private ServerDetails[] theServerDetails = null;
    /** Current serverDetails being tried */
    private int theCurrentIndex = 0;
    /** Next failover ServerDetails to try */
    private int theNextIndex = -1;
    /** Credentials */
    private Credentials theCredentials = null;
    /** Connection Controller */
    private OutboundConnectionController theConnectionController;

    /**
     * Construct ExternalClientConnectionImpl.
     *
     * @param connection
     * @param serverDetails
     */
    public ExternalClientConnectionImpl(
            final ExternalClientConnection connection,
            final ServerDetails... serverDetails) {
        // Sets the public connection first, then stores the details with the failover position
        // reset.
        setConnection(connection);
        setServerDetails(serverDetails);
    }

    /**
     * Set credentials for connection.
     *
     * @param credentials
     */
    public void setCredentials(final Credentials credentials) {
        // Controllers receive the credentials when they are created, so a change here affects only
        // controllers selected afterwards.
        theCredentials = credentials;
    }

    /**
     * @return Credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * Set serverDetails primary/failovers.
     *
     * @param serverDetails
     */
    public void setServerDetails(final ServerDetails... serverDetails) {
        // Replaces the list and restarts failover, so the next selectNextController call picks the
        // first entry.
        theServerDetails = serverDetails;
        theCurrentIndex = 0;
        theNextIndex = -1;
    }

    /**
     * @return theCurrentServerDetails
     */
    @Override
    public ServerDetails getServerDetails() {
        // Returns the entry last selected, or the first one before any selection; it returns null
        // only when no list is set.
        if (theServerDetails != null)
            return theServerDetails[theCurrentIndex];
        else
            return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.ServerConnectionImpl#
     * resetControllers()
     */
    @Override
    protected void resetControllers() {
        // Same reset as setServerDetails, keeping the current list.
        theCurrentIndex = 0;
        theNextIndex = -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.ServerConnectionImpl#
     * selectNextController()
     */
    @Override
    protected OutboundConnectionController selectNextController()
            throws APIException {
        // Each call moves one entry on. For details [TCP, HTTP], successive calls return an NIO
        // controller if the TCP entry has no proxy, then an HTTP controller, then null.
        theConnectionController = null;
        theNextIndex++;
        if ((theServerDetails != null)
                && (theServerDetails.length > theNextIndex)) {
            // theCurrentIndex moves only when an entry exists, so after the list runs out
            // getServerDetails still returns the last entry tried.
            theCurrentIndex = theNextIndex;

            ServerDetails currentServerDetails =
                    theServerDetails[theCurrentIndex];

            if (currentServerDetails.getProtocol() == TransportProtocol.TCP) {
                // Plain TCP without a proxy connector goes to the NIO controller; with one it goes
                // to the socket controller, whose doConnection passes the connection to the
                // connector.
                if (currentServerDetails.getProxyConnector() == null)
                    theConnectionController =
                             new NIOOutboundConnectionController(
                                         currentServerDetails,
                                         new TCPExternalClientConnectionHandler(
                                                    this,
                                                    getCredentials()));
                else
                    theConnectionController =
                                new TCPExternalClientConnectionController(
                                        (TCPServerDetails) currentServerDetails,
                                        this,
                                        getCredentials());
            } else if (currentServerDetails.getProtocol()
                    == TransportProtocol.TCP_SSL) {
                // Secure TCP always uses the socket controller, which builds the SSL socket in
                // doSecureConnection.
                theConnectionController =
                        new TCPExternalClientConnectionController(
                                (TCPServerDetails) currentServerDetails,
                                this,
                                getCredentials());

            } else if (currentServerDetails.getProtocol()
                    == TransportProtocol.HTTP) {
                /* HTTP Transport */
                theConnectionController =
                        new HTTPExternalClientConnectionController(
                                (HTTPServerDetails) currentServerDetails,
                                this,
                                getCredentials());
            } else if (currentServerDetails.getProtocol()
                    == TransportProtocol.WS) {
                // WebSocket entries get a WSClientConnectionController built the same way.
                theConnectionController =
                        new WSClientConnectionController(
                                (WSServerDetails) currentServerDetails,
                                this,
                                getCredentials());
            }
        }
        // Null when the list is exhausted or when the entry's protocol matches none of the
        // branches above.
        return theConnectionController;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.ServerConnectionImpl#
     * getController()
     */
    @Override
    public OutboundConnectionController getController() {
        return theConnectionController;
    }
}
