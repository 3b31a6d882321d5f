package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.connection.HTTPServerDetails;
import com.dortaria.diffusion.connection.ConnectionException;

import java.net.Socket;

/**
 * HTTP transport of client connection to external client.
 */
public final class HTTPExternalClientConnectionController extends
        SocketOutboundConnectionController {
    /**
     * Construct HTTPExternalClientConnectionController
     *
     * @param serverDetails
     * @param connection
     * @param credentials
     */
    public HTTPExternalClientConnectionController(
            final HTTPServerDetails serverDetails,
            final ExternalClientConnectionImpl connection,
            final Credentials credentials) {
        super("HTTPClientConnection", connection, serverDetails, credentials);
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

        // The secure flag selects an SSL socket. The channel constructor performs the HTTP
        // handshake and reads the client ID, so start() runs only after the connection is
        // established.
        try {
            Socket socket = null;

            if (getServerDetails().isSecureConnection()) {
                socket = doSecureConnection();
            } else {
                socket = doConnection();
            }

            try {
                setChannel(new HTTPClientDuplexConnectionChannel(socket,
                        getInputBuffer(), this));
            } catch (final Throwable ex) {
                // A refused or unreadable handshake leaves the socket with no channel to close it.
                socket.close();
                throw ex;
            }

            /* Start main loop */
            start();
        } catch (final ConnectionException ex) {
            // ConnectionException is rethrown unchanged so that its code is kept. Any other
            // failure is wrapped.
            throw ex;
        } catch (final Throwable ex) {
            throw new ConnectionException("Unable to connect ", ex);
        }
    }
}
