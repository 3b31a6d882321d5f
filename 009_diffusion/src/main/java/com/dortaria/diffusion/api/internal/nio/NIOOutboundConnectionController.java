package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.OutboundConnectionController;
import com.dortaria.diffusion.connection.ConnectionException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Implementation of an outbound connection controller. i.e. from client to
 * server.
 */
public final class NIOOutboundConnectionController extends NIOConnectionController implements
        OutboundConnectionController {

    private ServerDetails theServerDetails;

    /**
     * Constructor.
     *
     * @param serverDetails
     *            the ServerDetails for the connection.
     * @param connectionHandler
     *            the ConnectionHandler for connection events.
     */
    public NIOOutboundConnectionController(ServerDetails serverDetails, NIOOutboundConnectionHandler connectionHandler) throws APIException {
        super(connectionHandler);
        theServerDetails = serverDetails;
    }

    /**
     * Retrieves the NIOOutboundConnectionHandler for this controller
     *
     * @return the NIOOutboundConnectionHandler for this controller
     */
    private NIOOutboundConnectionHandler getOutboundConnectionHandler() {
        return (NIOOutboundConnectionHandler) getConnectionHandler();
    }

    /**
     * Retrieves the server details for this controller's connection.
     *
     * @return the server details for this controller's connection.
     */
    protected final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Opens the connection to the server.
     *
     * @throws ConnectionException
     *             if the connection fails.
     */
    public final void connect() throws ConnectionException {

        // See if we are already connected.
        if (isConnected()) {
            // Connecting an already connected controller does nothing.
            return;
        }

        // Order matters. The handler's pre-connection runs on a blocking channel, the connected
        // flag is set before registering, and registration switches the channel to non-blocking.
        try {

            // Open the socket
            SocketChannel socketChannel = openSocketChannel(getServerDetails());

            // Now create the connection channel
            createConnectionChannel(socketChannel);

            // Do a pre-connection with channel
            getOutboundConnectionHandler().connect(getChannel());

            //Now set the connected flag to be true
            setConnected(true);

            //Register with selector
            APIConnectionSelector.register(this);
        } catch (ConnectionException ex) {
            // The handler rejected the connection before the connected flag was set, so resources
            // are released without any handler event.
            releaseResources();
            throw ex; //Just re-throw any ConnectionExceptions
        } catch (Throwable ex) {
            // close(false) reports a lost connection and releases resources only if the connected
            // flag was already set; before that, they are released here without any handler event.
            if (isConnected()) {
                close(false);
            } else {
                releaseResources();
            }
            throw new ConnectionException("Connection to " + theServerDetails + " has failed", ex);
        }
    }

    /**
     * Opens a SocketChannel for this controller's connection.
     *
     * @param serverDetails
     *            connection the connection details.
     *
     * @return an open SocketChannel ready for use.
     *
     * @throws APIException
     *             if the connection cannot be opened for any reason.
     */
    protected final SocketChannel openSocketChannel(ServerDetails serverDetails) throws APIException {
        // Connects with a timeout taken from system properties in milliseconds, where 0 waits
        // indefinitely.
        SocketChannel channel = null;
        try {
            // Get the InetAddress
            InetSocketAddress socketAddress = new InetSocketAddress(serverDetails.getHost(), serverDetails.getPort());

            // Create the SocketChannel
            channel = SocketChannel.open();
            // Blocking mode is kept until registration, so the connect and the handler's
            // pre-connection block as usual.
            channel.configureBlocking(true);

            // Set the Socket options
            Socket socket = channel.socket();
            // Buffer sizes are set before connecting, because a receive buffer above 64 KB takes
            // effect only if set before the connection is made.
            socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
            socket.setSendBufferSize(serverDetails.getOutputBufferSize());

            // Connect the socket and catch any timeouts
            channel.socket().connect(socketAddress, (int) SystemProperties.getConnectionTimeout());

            return channel;
        } catch (Throwable ex) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception e) {
                }
            }
            throw new APIException("Unable to open socket connection for " + serverDetails, ex);
        }
    }

    /**
     * Retrieves the write timeout from the server details.
     *
     * @return the write timeout from the server details.
     */
    protected final long getWriteTimeout() {
        return theServerDetails.getWriteTimeout();
    }
}
