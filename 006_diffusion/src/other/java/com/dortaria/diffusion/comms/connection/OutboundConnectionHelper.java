package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.MultiplexerClientImpl;
import com.dortaria.diffusion.clients.OutboundClientConnection;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.nio.DirectChannelCloser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOSSLChannel;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.OutboundConnectionFragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.APIMultiplexerManager;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.events.ClientFlushAndCloseEvent;
import com.dortaria.diffusion.multiplexer.events.ClientNotifyCloseEvent;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.multiplexer.events.ClientWakeupEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.xmlproperties.datatypes.ConfigurationUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to aid the opening of outbound connections
 *
 */
public abstract class OutboundConnectionHelper implements MessageChannelListener, OutboundClientConnection {

    private static final Logger LOG = LoggerFactory.getLogger(OutboundConnectionHelper.class);

    /**
     * The offer we will send to the server during the handshake
     */
    private ServerDetails theServerDetails;
    /**
     * The message channel we use to communicate with the server
     */
    private MessageChannel theMessageChannel = null;
    /**
     * The assigned identity
     */
    private String theIdentity = null;
    /**
     * The server's protocol version
     */
    private int theServerProtocolVersion = 0;
    /**
     * Multiplexer client
     */
    private MessagingMultiplexerClient mxerClient;
    /**
     * The current connection state
     */
    private volatile ServerConnectionState theState = ServerConnectionState.CLOSED;

    /**
     * Sets the current connection state
     *
     * @param state The new state
     */
    private final void setState(ServerConnectionState state) {
        // The field is volatile because state is read without the lock by isConnected, canSend and
        // the multiplexer side, while it is written under the connect/close lock.
        theState = state;
    }

    public final ServerConnectionState getState() {
        return theState;
    }

    public final boolean isConnected() {
        return getState() == ServerConnectionState.CONNECTED;
    }

    public boolean canSend() {
        // CLOSING still counts as able to send, so close(true) can queue the close request after
        // it has moved the state away from CONNECTED.
        return getState() == ServerConnectionState.CONNECTED || getState() == ServerConnectionState.CLOSING;
    }

    public final boolean isClosed() {
        return getState().closedState();
    }

    /**
     * Gets the server details to be used by the handshake
     *
     * @return The server details
     */
    public final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Sets the server details to be used on the next was connect
     *
     * @param serverDetails The server details
     * @throws APIException If there is an active connection yet
     */
    public final void setServerDetails(ServerDetails serverDetails)
        throws APIException {

        // Only CONNECTED is refused; in any other state the details are replaced and used by the
        // next connect.
        if (isConnected()) {
            throw new APIException("Server Details can not be changed whilst connected");
        }

        theServerDetails = serverDetails;
    }

    /**
     * Sets the message channel
     *
     * @param messageChannel The new message channel
     */
    public final void setMessageChannel(MessageChannel messageChannel) {

        theMessageChannel = messageChannel;
        // Registering this as listener is what routes channel closure into messageChannelClosed; a
        // null channel fails here.
        theMessageChannel.addListener(this);
    }

    /**
     * Connects to the host and port and then performs the handshake
     *
     * @param reconnect True to reconnect, false otherwise
     * @throws AuthorisationException If the credentials offered to the server are rejected
     * @throws APIException If there is an error of any other type
     */
    public final synchronized void connect(boolean reconnect)
        throws AuthorisationException, APIException {

        // An existing connection is kept as is; the reconnect flag is not acted on.
        if (isConnected()) {
            return;
        }

        if (theServerDetails == null) {
            throw new APIException("No server details have been specified");
        }

        long writeTimeout = ConfigManager
            .getConfig()
            .getTimeouts()
            .getWriteTimeout();
        NIOBufferedChannel nioChannel = null;
        // From here every failure passes through cleanupOnFailedConnect, which puts the state back
        // to CLOSED.
        setState(ServerConnectionState.CONNECTING);

        try {
            ProxyConnector proxyConnector = theServerDetails.getProxyConnector();
            // With a proxy connector the socket comes from the connector, so local bind, buffer
            // sizes, TCP_NODELAY and the connection timeout below are not applied.
            SocketChannel socketChannel = (proxyConnector == null)
                ? openSocketChannel(theServerDetails)
                : proxyConnector.doHandshake(theServerDetails);
            int inputBufferSize = theServerDetails.getInputBufferSize();
            DirectChannelCloser closer = new DirectChannelCloser();

            if (theServerDetails.isSecureConnection()) {
                NIOSSLChannel nioSSLChannel = new NIOSSLChannel(
                    socketChannel,
                    inputBufferSize,
                    theServerDetails.getSSLContext(),
                    true,
                    writeTimeout,
                    closer);
                nioChannel = nioSSLChannel;
                // The TLS handshake completes before the protocol handshake done by the subclass
                // connect.
                nioSSLChannel.handShake();
            }
            else {
                nioChannel = new NIOBufferedChannel(
                    socketChannel,
                    inputBufferSize,
                    writeTimeout,
                    closer);
            }
            // The config write timeout passed to the constructor is replaced by the per-server
            // value.
            nioChannel.setWriteTimeout(theServerDetails.getWriteTimeout());

            // The subclass is expected to call setMessageChannel during this handshake; the assert
            // checks it only when assertions are enabled.
            ConnectionResponse connectionResponse = connect(nioChannel, reconnect);
            assert theMessageChannel != null;

            //Set the identity and protocol version
            setIdentity(connectionResponse.getSessionId());
            setServerProtocolVersion(connectionResponse.getProtocolVersion());

            //create & register multiplexer client
            mxerClient = new MultiplexerClientImpl(this, getMessageQueue()) {
                @Override
                protected void cleanupQueue() {
                    OutboundConnectionHelper.this.doQueueCleanup();
                }

                @Override
                public boolean prepareToWrite(ChannelMessage outboundChannelMessage) {
                    return true;
                }
            };
            // The channel is given to the client before registration so the client has a channel
            // once the multiplexer serves it.
            mxerClient.setMessageChannel(getMessageChannel());
            registerMultiplexerClient(mxerClient);
            // Only a reconnect enqueues a wakeup; a first connect relies on registration alone.
            if (reconnect) {
                multiplexerEvent(new ClientWakeupEvent(mxerClient));
            }

            // The cast happens before the state becomes CONNECTED, so a channel of another type
            // fails the connect while still CONNECTING.
            TCPMessageChannel tcpChannel = (TCPMessageChannel) theMessageChannel;
            // CONNECTED is set before onConnected so that hook can already send.
            setState(ServerConnectionState.CONNECTED);
            onConnected(connectionResponse);
            // Read registration comes last, so incoming data is only dispatched after the state is
            // CONNECTED and onConnected has run.
            OutboundReadSelectors.INSTANCE.registerConnection(socketChannel, tcpChannel);
        }
        catch (Throwable ex) {
            // Every Throwable, Errors included, ends here and is rethrown as
            // AuthorisationException or APIException.
            cleanupOnFailedConnect(nioChannel, ex);
        }
    }

    /**
     * Register multiplexer client.
     *
     * @param client
     *            the client to register.
     */
    protected void registerMultiplexerClient(MultiplexerClient client) {
        APIMultiplexerManager.INSTANCE.registerClient(client);
    }

    /**
     * This method always throws; it never returns normally.
     */
    private void cleanupOnFailedConnect(NIOBufferedChannel nioChannel, Throwable ex)
        throws AuthorisationException, APIException {

        // CLOSED is set first, so the close callback triggered by closing the channel below
        // reaches close(false, ex), which does nothing because the state is not CONNECTED;
        // connectionLost is not called for a failed connect.
        setState(ServerConnectionState.CLOSED);
        if (theMessageChannel != null) {
            try {
                // Failures while closing are swallowed so that the original connect failure is the
                // one reported.
                theMessageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, ex);
            }
            catch (Exception ignore) {
            }
        }
        if (nioChannel != null) {
            try {
                nioChannel.close();
            }
            catch (IOException ignore) {
                LOG.debug("Failure when closing channel.", ex);
            }
        }
        // Only a REJECTED response becomes an AuthorisationException; other connection failures
        // become an APIException.
        if (ex instanceof ConnectionException) {
            ConnectionException cEx = (ConnectionException) ex;
            ConnectionResponse response = cEx.getConnectionResponse();
            if (response != null && response.getCode() == ResponseCode.REJECTED) {
                throw new AuthorisationException(cEx.getMessage());
            }
        }
        if (ex instanceof AuthorisationException) {
            throw (AuthorisationException) ex;
        }

        // The original failure is kept as the cause.
        throw new APIException("Connection to " + theServerDetails + " has failed", ex);
    }

    /**
     * On connected, called when a connection is fully established
     *
     * @param connectionResponse
     *            the connection response received.
     */
    protected void onConnected(ConnectionResponse connectionResponse) {
        // Allow derived classes to do something on connect
    }

    /**
     * Called whenever it looks like we need to clean up some queues
     */
    protected void doQueueCleanup() {
    }

    /**
     * Gets the message queue to use for send and write
     *
     * @return The queue to use
     */
    protected abstract OutboundMessageQueue getMessageQueue();

    /**
     * @return the callbacks for the message queue
     */
    protected final OutboundMessageQueue.Callbacks getMessageQueueCallbacks() {
        return messageQueueCallbacks;
    }

    /**
     * Notify connect rejected. Update connection state if required.
     */
    protected void notifyRejected() {
        setState(ServerConnectionState.REJECTED);
    }

    /**
     * Opens the underlying socket connection.
     *
     * @param serverDetails
     *            The socket details
     * @throws ConnectionException
     *             If there be error of any type
     */
    private SocketChannel openSocketChannel(ServerDetails serverDetails)
        throws ConnectionException {

        SocketChannel socketChannel = null;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(
                serverDetails.getHost(),
                serverDetails.getPort());

            socketChannel = SocketChannel.open();
            // The channel stays blocking because a connect with a timeout through the socket of a
            // non-blocking channel throws IllegalBlockingModeException.
            socketChannel.configureBlocking(true);
            Socket socket = socketChannel.socket();
            socket.setTcpNoDelay(true);

            int requestedSendBufferSize = serverDetails.getOutputBufferSize();
            int requestedReceiveBufferSize = serverDetails.getInputBufferSize();
            // Buffer sizes are set before connecting because a receive buffer above 64K only
            // affects the TCP window when requested before the connection is made.
            socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
            socket.setSendBufferSize(serverDetails.getOutputBufferSize());
            // The OS may round or cap the requested sizes; a mismatch is only logged and never
            // fails the connect.
            int socketSendBufferSize = socket.getSendBufferSize();
            int socketReceiveBufferSize = socket.getReceiveBufferSize();

            if (socketSendBufferSize != requestedSendBufferSize) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER"),
                        "Outbound Connection",
                        ConfigurationUtils.byteNumberToSizeConverter(requestedSendBufferSize),
                        ConfigurationUtils.byteNumberToSizeConverter(socketSendBufferSize));
                }
            }
            else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(
                        "Outbound Connection: socket send buffer requested was allocated: {}",
                        ConfigurationUtils.byteNumberToSizeConverter(socketSendBufferSize));
                }
            }

            if (socketReceiveBufferSize != requestedReceiveBufferSize) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                        I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER"),
                        "Outbound Connection",
                        ConfigurationUtils.byteNumberToSizeConverter(requestedReceiveBufferSize),
                        ConfigurationUtils.byteNumberToSizeConverter(socketReceiveBufferSize));
                }
            }
            else {
                LOG.trace(
                    "Outbound Connection: socket receive buffer requested was allocated: {}",
                    ConfigurationUtils.byteNumberToSizeConverter(socketReceiveBufferSize));
            }

            /* If a local address has been set then bind to it */
            if (serverDetails.getLocalSocketAddress() != null) {
                // Binding must happen before connect; a BindException is reported with the local
                // address below.
                socket.bind(serverDetails.getLocalSocketAddress());
            }

            long connectionTimeout = theServerDetails.getConnectionTimeout();
            // A zero or negative per-server timeout falls back to the configured default.
            if (connectionTimeout < 1) {
                connectionTimeout = ConfigManager
                    .getConfig()
                    .getTimeouts()
                    .getConnectionTimeout();
            }

            socketChannel
                .socket()
                .connect(socketAddress, (int) connectionTimeout);

            return socketChannel;
        }
        catch (BindException ex) {
            closeQuietly(socketChannel);
            throw new ConnectionException(String.format(
                "Cannot bind socket to local address \"%s\": %s",
                serverDetails.getLocalSocketAddress(),
                ex.getLocalizedMessage()), ex);
        }
        catch (Throwable ex) {
            // Every other failure, including an unresolvable host or a timeout, becomes a
            // ConnectionException for this server.
            closeQuietly(socketChannel);
            throw new ConnectionException("Unable to open socket connection for " + serverDetails, ex);
        }
    }

    private static void closeQuietly(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    /**
     * Adds a {@link Message} to the queue to be sent asynchronously down this
     * connection's {@link MessageChannel}
     *
     * @param theSendMessage The message to send
     */
    public void sendMessage(Message theSendMessage)
        throws APIException {

        // The boolean result is dropped, so a message offered while the connection cannot send is
        // discarded without an exception.
        sendMessage(theSendMessage, MessagePriority.NORMAL);
    }

    /**
     * Adds a {@link Message} to the multiplexer to be sent with the given priority.
     *
     * @param theSendMessage The message to send
     * @param priority The message priority
     * @return true if the message was handed on; otherwise, false
     */
    public boolean sendMessage(Message theSendMessage, MessagePriority priority) {

        // Only CONNECTED or CLOSING accept messages.
        if (!canSend()) {
            return false;
        }

        try {
            // Messages are assumed to be the implementation classes; any other Message fails the
            // cast and the catch below closes the connection as lost.
            if (theSendMessage.isTopicMessage()) {
                ((TopicMessageImpl) theSendMessage).encode();
            }

            ((MessageImpl) theSendMessage).setLocked(true);
            // A false result means there is no multiplexer client or multiplexer; it is only
            // logged.
            if (multiplexerEvent(new ClientSendMessageEvent(mxerClient, theSendMessage, priority)) == false) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_CONNECTION_EVPUB_MULTIPLEXER_UNDEFINED"), this);
                }
            }
            return true;
        }
        catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("COMMS_CONNECTION_EVPUB_UNEXPECTED_ERROR_WHILE_SENDING"), t);
            }
            // Any failure while handing over a message treats the connection as lost.
            close(false, t);
        }

        return false;
    }

    /**
     * @param normal
     *            If this is true then a close request is sent and the
     *            connection is flushed and closed gracefully. If false then
     *            the connection is treated as lost.
     * @param reason the cause passed on to the message channel.
     * @return whether the connection was closed by this call
     */
    public final synchronized boolean close(boolean normal, Throwable reason) {
        // A local copy is taken because theMessageChannel is set to null part way through.
        MessageChannel channel = theMessageChannel;

        // Only a CONNECTED connection is closed; repeat calls, and the callback fired when the
        // channel below is closed, find another state and return false.
        if (isConnected()) {
            // preClose runs while the state is still CONNECTED.
            preClose();

            // CLOSING blocks re-entry through isConnected but still lets the close request through
            // canSend.
            setState(ServerConnectionState.CLOSING);
            if (normal) {
                if (channel != null) {
                    try {
                        // A failure to send the close request does not stop the close.
                        sendMessage(new CloseRequestMessage());
                    }
                    catch (Exception ignore) {
                    }
                }

                ClientFlushAndCloseEvent cfcEvent = new ClientFlushAndCloseEvent(mxerClient);
                multiplexerEvent(cfcEvent);
                try {
                    // The flush gets at most 100 ms; after that the close goes ahead whatever the
                    // flush outcome.
                    cfcEvent.await(100, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // With the client cleared, later multiplexerEvent calls return false.
                mxerClient = null;

                if (channel != null) {
                    channel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, reason);
                }

                theMessageChannel = null;
                setState(ServerConnectionState.CLOSED);
                connectionClosed();
            }
            else {

                // On the lost path the multiplexer client is kept so the notify-close event below
                // can still reach the multiplexer.
                if (channel != null) {
                    channel.close(MessageChannelClosedReason.CONNECTION_LOST, reason);
                    theMessageChannel = null;
                }

                multiplexerEvent(new ClientNotifyCloseEvent(mxerClient));
                setState(ServerConnectionState.LOST);
                connectionLost();
            }

            // The protocol version is reset on both paths; the identity is kept.
            setServerProtocolVersion(0);
            return true;
        }
        return false;
    }

    /**
     * Pre-close hook allowing concrete sub-classes to take action whilst the
     * connection helper state remains 'connected'.
     */
    protected void preClose() {

    }

    /**
     * Called when the connection has been closed normally in close()
     */
    protected abstract void connectionClosed();

    /**
     * Called when the connection has been closed as lost in close()
     */
    protected abstract void connectionLost();

    /**
     * Connect method to be implemented in derived classes. Allows differing
     * types of connection mechanisms.
     *
     * @param nioChannel
     *            The {@link NIOBufferedChannel} to use for reads.
     * @param reconnect
     *            Specifies if this is a new connect (<code>false</code>) or a
     *            reconnection (<code>true</code>).
     * @return the received connection offer.
     * @throws ConnectionException
     *             If the connection fails
     */
    protected abstract ConnectionResponse connect(NIOBufferedChannel nioChannel, boolean reconnect)
        throws ConnectionException;

    /**
     * @return the assigned identity.
     */
    @Override
    public final String getIdentity() {
        return theIdentity;
    }

    /**
     * @param identity
     *            sets the assigned identity.
     */
    protected final void setIdentity(String identity) {
        theIdentity = identity;
    }

    /**
     * @return the serverProtocolVersion
     */
    public final int getServerProtocolVersion() {
        return theServerProtocolVersion;
    }

    /**
     * @param serverProtocolVersion
     *            A new server protocol version
     */
    public final void setServerProtocolVersion(int serverProtocolVersion) {
        this.theServerProtocolVersion = serverProtocolVersion;
    }

    /*
     * @see MessageChannelListener#messageSendComplete
     */
    @Override
    public void messageSendComplete(MessageChannel theChannel, MessageChannelSendResult result) {
        /* sub-class may wish to ignore messageSendComplete callbacks
         * to save GC and to optimize streaming data rates (some data streams
         * do not benefit from notifications of send completion), in this scenario
         * sub-class should just override this method with an empty implementation.
         */
    }

    /*
     * @see MessageChannelListener#messageChannelClosed
     */
    @Override
    public final void messageChannelClosed(MessageChannel theChannel, MessageChannelClosedReason reason, Throwable ex) {

        /* no close when called on the multiplexer thread */
        MessagingMultiplexerClient mc = mxerClient;
        // A local copy is used because close(true) can clear mxerClient concurrently.
        Multiplexer multiplexer = (mc == null) ? null : mc.getMultiplexer();
        // On the multiplexer thread the callback closes nothing; with no client or multiplexer it
        // always calls close, which only acts if still CONNECTED.
        if (multiplexer == null || !multiplexer.isMultiplexerThread()) {
            close(false, ex);
        }
    }

    /**
     * @return the message channel
     */
    public final MessageChannel getMessageChannel() {
        return theMessageChannel;
    }

    /**
     * Requests an event to be executed by the multiplexer serving this client connection
     *
     * @param event multiplexer event
     * @return true if event accepted; otherwise, false.
     */
    protected boolean multiplexerEvent(MultiplexerEvent event) {

        if (mxerClient != null) {
            Multiplexer multiplexer = mxerClient.getMultiplexer();
            if (multiplexer != null) {
                multiplexer.enqueueEvent(event);
                return true;
            }
        }

        return false;
    }

    @Override
    public void close(ClientCloseReason closeReason, Throwable ex) {
        // The close reason is not used; this is always treated as a lost connection.
        close(false, ex);
    }

    /**
     * Message queue callback implementation
     */
    private final OutboundMessageQueue.Callbacks messageQueueCallbacks = new OutboundMessageQueue.Callbacks() {
        @Override
        public FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority) {
            return new OutboundConnectionFragmentedMessageSender(message, priority, OutboundConnectionHelper.this);
        }

        @Override
        public String getOwner() {
            // The owner is null until the first successful connect has set the identity.
            return OutboundConnectionHelper.this.getIdentity();
        }

        @Override
        public void notifyUpperThreshold(int queueSize) {
            LOG.debug("{} has been notified that queue upper threshold has been reached", OutboundConnectionHelper.this);
        }

        @Override
        public void notifyLowerThreshold(int queueSize) {
            LOG.debug("{} has been notified that queue lower threshold has been reached", OutboundConnectionHelper.this);
        }

        @Override
        public boolean topicMessageQueueCheck(TopicMessage message) {
            // Every topic message is accepted onto the queue.
            return true; // no checks required for connections
        }
    };

}
