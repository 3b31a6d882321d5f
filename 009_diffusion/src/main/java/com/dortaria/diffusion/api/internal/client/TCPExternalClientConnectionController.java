package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.connection.SocketConnectionChannel;

import java.net.Socket;

/**
 * Socket implementation of TCP client connection.
 * Supports socket and secure socket
 */
public final class TCPExternalClientConnectionController extends SocketOutboundConnectionController {

    /**
     * TCP external client connection controller
     *
     * @param serverDetails
     * @param connection
     * @param credentials
     */
    public TCPExternalClientConnectionController(
            final TCPServerDetails serverDetails,
            final ExternalClientConnectionImpl connection,
            final Credentials credentials) {
        super("TCPExternalClientConnection", connection, serverDetails, credentials);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.internal.OutboundConnectionController
     * #connect()
     */
    @Override
    public void connect() throws ConnectionException {
        // Unlike the HTTP controller, exceptions from connecting propagate as thrown and are not
        // wrapped here.
        Socket socket = null;

        if (getServerDetails().isSecureConnection()) {
            socket = doSecureConnection();
        } else {
            socket = doConnection();
        }

        // The connect exchange runs on the caller's thread before start(). The read loop therefore
        // never sees the connect response, and the client ID is set before any message is handled.
        setChannel(new SocketConnectionChannel(socket, getInputBuffer()));

        /* Obtain client connection ID */
        final String clientID;
        try {
            clientID = GenericConnector.connect(
                        (byte) 21,
                        getChannel(), getCredentials(),
                        getConnection().getConnectionTopics().toString());
        } catch (final ConnectionException ex) {
            // A refused connection is not started, so nothing else closes its socket.
            getChannel().close();
            throw ex;
        }

        getConnection().setClientID(clientID);

        /* Start main loop */
        start();
    }
}
