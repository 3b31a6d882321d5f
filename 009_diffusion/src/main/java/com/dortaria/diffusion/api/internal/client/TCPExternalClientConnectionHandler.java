/*
 * Performs the connect exchange for a plain TCP client connection over a non-blocking channel. It
 * sends the connect request with the code 21, the connection's credentials and its topic set as a
 * string through GenericConnector, then stores the returned client ID on the connection.
 * ExternalClientConnectionImpl creates it for TCP server details without a proxy connector, inside
 * an NIOOutboundConnectionController.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.nio.NIOServerConnectionHandler;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.connection.NIOConnectionChannel;

/**
 * NIO Implementation of TCP client connection.
 */
public final class TCPExternalClientConnectionHandler extends
        NIOServerConnectionHandler {

    /**
     * TCPExternalClientConnectionHandler for NIO connection
     *
     * @param connection
     * @param credentials
     */
    public TCPExternalClientConnectionHandler(
            final ExternalClientConnectionImpl connection,
            final Credentials credentials) {
        // The connection and credentials go to the base handler, and connect reads them back
        // through getConnection and getCredentials.
        super(connection, credentials);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.internal.nio.NIOServerConnectionHandler
     * #connect(com.dortaria.diffusion.connection.NIOConnectionChannel)
     */
    @Override
    public void connect(final NIOConnectionChannel channel)
            throws ConnectionException {
        /* Obtain client connection ID */
        getConnection().setClientID(
                GenericConnector.connect(
                        (byte) 21,
                        channel, getCredentials(),
                        getConnection().getConnectionTopics().toString()));
    }
}
