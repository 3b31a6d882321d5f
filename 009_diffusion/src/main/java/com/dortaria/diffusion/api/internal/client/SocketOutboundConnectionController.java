/*
 * Runs one outbound server connection on its own thread over a blocking ConnectionChannel. A
 * subclass's connect opens a socket with doConnection or doSecureConnection, installs a channel
 * with setChannel and calls start. run then loops on the channel's read, which fills the shared
 * input buffer; run flips the buffer and passes it to the BufferUnpacker, which calls
 * handleBufferMessage back. Messages are dispatched to the client connection, and acks and ping
 * replies are sent through writeMessage. close stops the loop through a volatile flag and closes
 * the channel, and run then reports either a lost or a closed connection.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.OutboundConnectionController;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.connection.ConnectionChannel;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageToClientUnpacker;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.nio.BufferMessageHandler;
import com.dortaria.diffusion.nio.BufferUnpacker;
import com.dortaria.diffusion.nio.BufferUnpackerImpl;
import com.dortaria.diffusion.topic.TopicAliasMap;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Abstract Socket Outbound Connection controller.
 * Base for TCP and HTTP controllers.
 */
public abstract class SocketOutboundConnectionController extends Thread
        implements OutboundConnectionController, BufferMessageHandler {
    /**
     * Set by the subclass's connect before start; it stays null until then, which close allows
     * for.
     */
    private ConnectionChannel theChannel;
    /**
     * Created with this controller as its handler, so unpacking calls back into
     * handleBufferMessage.
     */
    private BufferUnpacker theBufferUnpacker;
    /**
     * Volatile because close may run on a thread other than run's and must stop the loop there.
     */
    private volatile boolean thisIsRunning = false;
    private final ExternalClientConnectionImpl theConnection;
    private ServerDetails theServerDetails;
    private Credentials theCredentials;
    /**
     * Assigned only in the constructor; the channel reads into it and the unpacker consumes it.
     */
    private ByteBuffer theInputBuffer;
    /**
     * Taken from the connection at construction and used to resolve topic aliases while unpacking.
     */
    private TopicAliasMap theTopicAliasMap;

    /**
     * Create SocketOutboundConnectionController.
     *
     * @param clientType
     * @param connection
     * @param serverDetails
     * @param credentials
     */
    SocketOutboundConnectionController(
            final String clientType,
            final ExternalClientConnectionImpl connection,
            final ServerDetails serverDetails,
            final Credentials credentials) {
        // The thread name is the client type; for example, the HTTP controller passes
        // HTTPClientConnection.
        setName(clientType);
        setPriority(Thread.MAX_PRIORITY);
        theConnection = connection;
        theServerDetails = serverDetails;
        theCredentials = credentials;

        // Sized from the server details and handed to channels through getInputBuffer, so the
        // channel fills the same buffer that run unpacks.
        theInputBuffer = ByteBuffer.allocate(serverDetails.getInputBufferSize());
        theTopicAliasMap = connection.getTopicAliasMap();
        // Passing this makes the unpacker deliver each decoded buffer to handleBufferMessage.
        theBufferUnpacker = new BufferUnpackerImpl(this);
    }

    /**
     * Set connection channel
     *
     * @param channel
     */
    protected final void setChannel(final ConnectionChannel channel) {
        // Called by subclasses before start; run, writeMessage and close use whatever channel is
        // set.
        theChannel = channel;
    }

    /**
     * @return connection channel
     */
    protected final ConnectionChannel getChannel() {
        return theChannel;
    }

    /**
     * @return client connection
     */
    final ExternalClientConnectionImpl getConnection() {
        return theConnection;
    }

    /**
     * @return theServerDetails
     */
    final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * @return credentials
     */
    final Credentials getCredentials() {
        return theCredentials;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.api.internal.OutboundConnectionController#
     * isConnected()
     */
    @Override
    public final boolean isConnected() {
        // Reports the client connection's state, not the socket's.
        return theConnection.isConnected();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Set when the thread starts; close clears it to end the loop.
        thisIsRunning = true;
        final ByteBuffer buffer = getInputBuffer();

        /* While still running, continuously read. */
        while (thisIsRunning) {
            try {
                int bytesRead = 0;

                // A positive count means new bytes are in the buffer; flipping makes them readable
                // from position zero for the unpacker. A count of zero neither unpacks nor stops,
                // and the loop reads again.
                if ((bytesRead = getChannel().read()) > 0) {
                    buffer.flip();

                    /* Unpack message */
                    getBufferUnpacker().unpack(buffer);

                } else if (bytesRead < 0) {
                    /* Connection Lost */
                    close(false);
                    // close(false) has already cleared the flag, closed the channel and cleared
                    // the client ID; breaking leads to notifyClose, not notifyLost.
                    break;
                }
            } catch (final Exception ex) {
                // The flag shows why read failed. If it is still set, the failure was unexpected,
                // so the connection is reported lost and notifyClose is skipped. If it is cleared,
                // close ran and closed the channel under the read, so the loop ends as a normal
                // close.
                if (thisIsRunning) {
                    APILogs.getLogger().severe("Connection Failure", ex);
                    thisIsRunning = false;
                    theConnection.notifyLost();
                    return;
                }
                break;
            }
        }
        // Reached after end of stream or after close, never after the lost path above.
        theConnection.notifyClose();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.connection.Connection#writeMessage(com.
     * dortaria.diffusion.api.Message)
     */
    @Override
    public final void writeMessage(final Message message) throws APIException {
        // The message is put into one buffer and written by the channel in a single call; over
        // HTTP that is one chunk.
        final ByteBuffer buffer =
                ((MessageImpl) message).getBufferForWriting(null);
        try {
            getChannel().write(buffer);
        } catch (final Exception ex) {
            throw new APIException("Message write error", ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.nio.BufferMessageHandler#handleBufferMessage
     * (java.nio.ByteBuffer)
     */
    @Override
    public final void handleBufferMessage(final ByteBuffer buffer) {
        try {
            // Decodes the buffer handed over by the unpacker, resolving aliases against the
            // connection's alias map.
            final MessageImpl message =
                    MessageToClientUnpacker.unpack(buffer, theTopicAliasMap);

            /* Process */
            if (message.isTopicMessage()) {
                /* Data Message */
                TopicMessageImpl dataMessage = (TopicMessageImpl) message;
                /* Notify */
                if (message.isAckRequired()) {
                    /* Cannot release data until decoded - duplicate */
                    writeMessage(new AckMessage(dataMessage.getAckId()));
                    // The ack goes out before decoding; the message is then replaced by its
                    // duplicate, which is what gets decoded and passed to the connection.
                    dataMessage = (TopicMessageImpl) dataMessage.duplicate();
                }
                dataMessage.decode(false);
                theConnection.notifyMessage(dataMessage);
            } else if (message.isServerPingMessage()) {
                // Server pings are passed to the connection as ping responses.
                theConnection
                        .notifyPingResponse((ServerPingMessage) message);
            } else if (message.isClientPingMessage()) {
                /* Return ping message */
                writeMessage(message);
            } else if (message.isCloseRequest()) {
                // A close request from the server is handled through the connection's own close,
                // not by this controller directly.
                theConnection.close();
            } else if (message.isAbortNotification()) {
                theConnection.notifyRejected();
            } else {
                // Caught just below and only logged, so an unknown message does not stop the read
                // loop.
                throw new APIException("Message not recognised " + message);
            }
        } catch (final Throwable ex) {
            // Any failure with one message, including a failed ack or ping write, is logged, and
            // reading continues.
            APILogs.getLogger().severe("Server Connection Failure ", ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.ServerConnection#close()
     */
    @Override
    public final void close(final boolean normal) {
        // Cleared first so that, when closing the channel makes a blocked read fail, run sees the
        // loop was stopped and ends as a close rather than a loss.
        thisIsRunning = false;

        if (normal) {
            try {
                // On a normal close the server is sent a close request first; a failed write is
                // ignored so the channel is still closed.
                writeMessage(new CloseRequestMessage());
            } catch (@SuppressWarnings("unused") final Exception ex) {
            }
        }

        // The channel is null when close runs before connect has set one.
        if (getChannel() != null) {
            try {
                getChannel().close();
            } catch (@SuppressWarnings("unused") final Exception ex) {
            }
        }

        // Clears the client ID that the connect exchange set.
        theConnection.setClientID(null);
        // Interrupts the controller thread, including when close is called from run itself after
        // end of stream.
        interrupt();
    }

    /**
     * Get input buffer.
     *
     * @return theInputBuffer or null
     */
    public final ByteBuffer getInputBuffer() {
        return theInputBuffer;
    }

    /**
     * Create plain socket connection, either directly or through the
     * ProxyConnector.
     *
     * @return connected socket
     * @throws ConnectionException
     */
    protected final Socket doConnection() throws ConnectionException {
        Socket socket = null;
        /*
         * Socket Connection to Diffusion - either via Proxy or direct
         */
        final ServerDetails serverDetails = getServerDetails();
        final ProxyConnector proxyConnector = serverDetails.getProxyConnector();

        try {
            // A proxy connector returns an already connected socket, and none of the options below
            // are applied to it.
            if (proxyConnector != null) {
                socket = proxyConnector.doHandshake(serverDetails);
            } else {
                final InetSocketAddress endpoint =
                        new InetSocketAddress(
                                serverDetails.getHost(),
                                serverDetails.getPort());

                // Options are set on the unconnected socket so the buffer sizes are in place
                // before connect.
                socket = new Socket();
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.setSendBufferSize(serverDetails.getOutputBufferSize());
                socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
                // Waits up to the configured connection timeout, cast to int milliseconds.
                socket.connect(
                        endpoint, (int) SystemProperties.getConnectionTimeout());
            }
        } catch (final Exception ex) {
            // Failures on either path, including unresolved hosts and timeouts, become
            // ConnectionException.
            throw new ConnectionException("Connection Failed", ex);
        }
        return socket;
    }

    /**
     * Create secure connection. Either via plain socket or through proxy
     * ProxyConnector.
     *
     * @return connected secure socket
     * @throws ConnectionException
     */
    protected final Socket doSecureConnection() throws ConnectionException {
        final ServerDetails serverDetails = getServerDetails();
        final SSLContext sslContext = serverDetails.getSSLContext();
        SSLSocketFactory factory;

        /* If the user has supplied a custom SSLContext, use this */
        if (sslContext != null) {
            // A supplied SSLContext decides the key and trust material; otherwise the JVM's
            // default factory is used.
            factory = sslContext.getSocketFactory();
        } else {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        SSLSocket socket = null;
        final ProxyConnector proxyConnector = serverDetails.getProxyConnector();

        try {
            if (proxyConnector != null) {
                /* Layer SSL over the tunnel established by the proxy */
                final Socket tunnel = proxyConnector.doHandshake(serverDetails);
                // The final true makes closing the SSL socket also close the proxy tunnel beneath
                // it.
                socket =
                        (SSLSocket) factory.createSocket(
                                tunnel,
                                serverDetails.getHost(),
                                serverDetails.getPort(),
                                true);
            } else {
                socket =
                        (SSLSocket) factory.createSocket(
                                serverDetails.getHost(),
                                serverDetails.getPort());
            }
            // Unlike in doConnection, these options are set after the socket is created, and on
            // the direct path it is already connected.
            socket.setSendBufferSize(serverDetails.getOutputBufferSize());
            socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            /* Verify that the server certificate matches the host name */
            final SSLParameters sslParameters = socket.getSSLParameters();
            // HTTPS endpoint identification makes the handshake check the server certificate
            // against the host name; it takes effect because it is set before startHandshake.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);

            /*
             * Wait for the handshake to complete (up to the connection
             * timeout), then pause briefly before checking the connection.
             */
            final CountDownLatch handshakeDoneLatch = new CountDownLatch(1);
            // The listener releases the latch when the handshake completes and logs at fine level
            // if the session is no longer valid.
            socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {

                @Override
                public void handshakeCompleted(
                        final HandshakeCompletedEvent event) {
                    final SSLSession session = event.getSession();
                    APILogs.getLogger().fine("SSL session "
                            + session
                            + " handshake complete");

                    if (!session.isValid()) {
                        APILogs.getLogger().fine("SSL session invalid");
                    }
                    handshakeDoneLatch.countDown();
                }
            });

            // Returns when the initial handshake completes, or throws if it fails; a failure lands
            // in the catch below.
            socket.startHandshake();
            try {
                // The result of the wait is not checked, so reaching the timeout moves on to the
                // connection check instead of failing here.
                handshakeDoneLatch.await(
                        SystemProperties.getConnectionTimeout(),
                        TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            } catch (@SuppressWarnings("unused") final InterruptedException ex) {
            }
        } catch (final Throwable ex) {
            // Handshake, certificate, host name and I/O failures all become ConnectionException.
            throw new ConnectionException("Connection Failed", ex);
        }
        /*
         * Check connection established and not dropped due to handshake
         * rejection.
         */
        if (!socket.isConnected()) {
            // Raised for a socket that is not connected after the handshake wait.
            throw new ConnectionException(
                    "Unable to complete handshake in time, or handshake refused");
        }
        return socket;
    }

    /**
     * @return BufferUnpacker
     */
    protected final BufferUnpacker getBufferUnpacker() {
        return theBufferUnpacker;
    }
}
