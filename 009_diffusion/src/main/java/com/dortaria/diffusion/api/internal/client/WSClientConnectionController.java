/*
 * Opens a plain or secure socket to the server, then wraps it in a Web Socket channel whose
 * constructor sends the handshake and reads the server's response. The connection starts only
 * after that channel has been set.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.connection.WSServerDetails;
import com.dortaria.diffusion.connection.ConnectionException;

import java.io.IOException;
import java.net.Socket;

/**
 * Manages a Web Socket outbound connection.
 */
public final class WSClientConnectionController extends SocketOutboundConnectionController {

    public WSClientConnectionController(
            WSServerDetails serverDetails,
            ExternalClientConnectionImpl connection,
            Credentials credentials) {
        super("WSClientConnection", connection, serverDetails, credentials);
    }

    public void connect() throws ConnectionException {
        Socket socket = null;
        if (getServerDetails().isSecureConnection()) {
            socket = doSecureConnection();
        } else {
            socket = doConnection();
        }
        // Stays false if the channel constructor throws, so the finally block closes the socket
        // while letting the exception propagate to the caller.
        boolean channelCreated = false;
        try {
            setChannel(new WebSocketConnectionChannel(socket, getInputBuffer(), this));
            channelCreated = true;
        } finally {
            if (!channelCreated) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached only after setChannel succeeded.
        start();
    }
}
