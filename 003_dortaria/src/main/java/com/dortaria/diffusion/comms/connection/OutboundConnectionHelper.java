/*
 * Manages one outbound client connection to a server. connect opens a socket either directly or
 * through a proxy, wraps it in a plain or SSL buffered channel, and hands it to the subclass's
 * connect for the protocol exchange. It then registers the socket with a shared read selector. The
 * connection state lives in a volatile field that is read without locking, while connect and close
 * are synchronized. The helper listens to its message channel, and any channel closure goes
 * through close(false), which moves CONNECTED to LOST; a local close(true) moves it to CLOSED and
 * notifies the subclass instead.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOSSLChannel;
import com.dortaria.diffusion.io.nio.NIOTask;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CloseRequestMessage;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to implement outbound connections
 */
public abstract class OutboundConnectionHelper implements MessageChannelListener {

    private final static Logger LOG = LoggerFactory.getLogger(OutboundConnectionHelper.class);

    private ServerDetails theServerDetails;
    /**
     * Selector registration from the last successful connect; closeTask closes and clears it.
     */
    private NIOTask theTask;
    private MessageChannel theMessageChannel = null;
    private String theClientID = null;
    /**
     * 0 while unknown, and reset to 0 whenever close tears the connection down.
     */
    private int theServerProtocolVersion = 0;

    /**
     * Volatile so that canSend, isConnected and isClosed, which are not synchronized, see state
     * changes made inside the synchronized connect and close on other threads.
     */
    private volatile ServerConnectionState theState = ServerConnectionState.CLOSED;

    public OutboundConnectionHelper() {
        super();
    }

    public final void setState(ServerConnectionState state) {
        theState = state;
    }

    public final ServerConnectionState getState() {
        return theState;
    }

    public final boolean isConnected() {
        return getState() == ServerConnectionState.CONNECTED;
    }

    /**
     * CLOSING is accepted so that sends made while a close is under way are still attempted; LOST
     * and CLOSED both refuse.
     */
    public boolean canSend() {
        return getState() == ServerConnectionState.CONNECTED || getState() == ServerConnectionState.CLOSING;
    }

    public final boolean isClosed() {
        return getState().closedState();
    }

    public final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    public final void setServerDetails(ServerDetails serverDetails) throws APIException {
        // Details may be replaced in any state other than CONNECTED, including CONNECTING, CLOSING
        // and LOST.
        if (isConnected()) {
            throw new APIException("Server Details can not be changed whilst connected");
        }
        theServerDetails = serverDetails;
    }

    public final void setMessageChannel(MessageChannel messageChannel) {
        theMessageChannel = messageChannel;
        // Registers this helper as a listener so that closure of the channel reaches
        // messageChannelClosed; the argument must be non-null or this call fails.
        theMessageChannel.addListener(this);
    }

    public final synchronized void connect(boolean reconnect) throws AuthorisationException, APIException {

        // Being already connected makes this a no-op; any other state, LOST included, starts a
        // fresh attempt.
        if (isConnected()) {
            return;
        }

        if (theServerDetails == null) {
            throw new APIException("No server details have been specified");
        }

        SocketChannel socketChannel;
        NIOBufferedChannel channel = null;

        setState(ServerConnectionState.CONNECTING);

        try {
            ProxyConnector proxy = theServerDetails.getProxyConnector();
            if (proxy == null) {
                socketChannel = openSocketChannel(theServerDetails);
            } else {
                // With a proxy configured, the proxy connector returns the socket channel after
                // its own handshake and openSocketChannel is bypassed, so its buffer, bind and
                // timeout settings do not apply.
                socketChannel = proxy.doHandshake(theServerDetails);
            }

            // Handle secure connection
            if (theServerDetails.isSecureConnection()) {
                channel = new NIOSSLChannel(socketChannel, theServerDetails.getInputBufferSize(),
                    theServerDetails.getSSLContext(), true);
                NIOSSLChannel sslChannel = (NIOSSLChannel) channel;
                // The TLS handshake completes here, before the subclass's protocol exchange, so
                // connect(channel, reconnect) runs over an established secure channel.
                sslChannel.handShake();
            } else {
                channel = new NIOBufferedChannel(socketChannel, theServerDetails.getInputBufferSize());
            }

            channel.setWriteTimeout(theServerDetails.getWriteTimeout());
            // The subclass performs the protocol exchange; the code after it casts
            // theMessageChannel to TCPMessageChannel, so the field must hold one by now, or the
            // failure lands in the catch below.
            connect(channel, reconnect);

            // Register connection
            TCPMessageChannel messageChannel = (TCPMessageChannel) theMessageChannel;
            ByteBuffer buf = messageChannel.getChannel().getInputBuffer();
            // The selector signals only on new socket data, so bytes already read into the input
            // buffer during the exchange are compacted, flipped for reading and handled here
            // rather than left waiting for more data to arrive.
            if (buf.position() > 0) {
                // There is data in the input buffers
                buf.compact();
                buf.flip();
                // Handle that data now
                messageChannel.handleInput();
            }
            // Registration comes last, so selector-driven reads start only after any buffered
            // input has been handled; the returned task is kept so close can close it.
            theTask = OutboundReadSelectors.INSTANCE.registerConnection(socketChannel, messageChannel);
        } catch (Throwable t) {
            // State becomes CLOSED before the channel is closed, so if that close calls back
            // messageChannelClosed, close(false) finds the state not CONNECTED and does nothing.
            setState(ServerConnectionState.CLOSED);
            if (theMessageChannel != null) {
                try {
                    theMessageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, t);
                } catch (Exception ex) {
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ex) {
                }
            }

            // Failures are mapped in order: a rejected ConnectionException becomes an
            // AuthorisationException, an AuthorisationException passes through unchanged, and
            // everything else, errors included, is wrapped in an APIException.
            if (t instanceof ConnectionException && ((ConnectionException) t).isRejected()) {
                // A rejected connection is reported as an authorisation failure
                throw new AuthorisationException(((ConnectionException) t).getMessage());
            }

            if (t instanceof AuthorisationException) {
                throw (AuthorisationException) t;
            }

            throw new APIException("Connection to " + theServerDetails + " has failed", t);
        }
    }

    /**
     * Opens a blocking socket with Nagle's algorithm disabled, requests the configured buffer
     * sizes, optionally binds a local address and connects within a timeout; any failure closes
     * the channel and is rethrown as a ConnectionException.
     */
    private SocketChannel openSocketChannel(ServerDetails serverDetails) throws ConnectionException {

        SocketChannel socketChannel = null;
        try {
            final InetSocketAddress socketAddress =
                new InetSocketAddress(serverDetails.getHost(), serverDetails.getPort());

            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(true);
            Socket socket = socketChannel.socket();
            socket.setTcpNoDelay(true);
            int outputBufferSize = serverDetails.getOutputBufferSize();
            int inputBufferSize = serverDetails.getInputBufferSize();
            socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
            socket.setSendBufferSize(serverDetails.getOutputBufferSize());

            // The operating system may grant buffer sizes other than those requested, so the
            // actual sizes are read back and a mismatch is only logged as a warning, never treated
            // as a failure.
            int allocatedBufSize = socket.getSendBufferSize();
            int allocatedInSize = socket.getReceiveBufferSize();

            if (allocatedBufSize != outputBufferSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER"), outputBufferSize,
                            allocatedBufSize);
                }
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("OutboundConnectionHelper: socket send buffer allocated: {}", allocatedBufSize);
            }

            if (allocatedInSize != inputBufferSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER"), inputBufferSize,
                            allocatedInSize);
                }
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("OuboundConnectionHelper: socket receive buffer allocated: {}.", allocatedInSize);
            }

            // Bind local socket address if necessary
            if (serverDetails.getLocalSocketAddress() != null) {
                socket.bind(serverDetails.getLocalSocketAddress());
            }

            long timeout = theServerDetails.getConnectionTimeout();
            // A timeout below 1 ms, such as 0 or -1, falls back to the globally configured
            // connection timeout; for example, 0 with a configured 5000 connects with a 5000 ms
            // limit.
            if (timeout < 1) {
                timeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();
            }

            socketChannel.socket().connect(socketAddress, (int) timeout);

            return socketChannel;
        } catch (BindException e) {
            closeQuietly(socketChannel);
            throw new ConnectionException(String.format("Cannot bind socket to local address \"%s\": %s",
                serverDetails.getLocalSocketAddress(), e.getLocalizedMessage()), e);
        } catch (Throwable e) {
            closeQuietly(socketChannel);
            throw new ConnectionException("Unable to open socket connection for " + serverDetails, e);
        }
    }

    /**
     * Used only on failure paths, so close errors are swallowed to keep the original cause as the
     * one reported.
     */
    private static void closeQuietly(SocketChannel socketChannel) {
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (Exception e) {
            }
        }
    }

    public void sendMessage(Message message) throws APIException {
        if (!canSend()) {
            throw new APIException("Not connected");
        }

        // Read once into a local, so a concurrent close that nulls the field cannot cause a null
        // dereference between the check and the send.
        MessageChannel messageChannel = theMessageChannel;
        if (messageChannel == null) {
            throw new APIException("No Message Channel");
        }

        // The message must be a ChannelMessage and the channel a TCPMessageChannel; a failed cast
        // is wrapped as a send failure like any other exception.
        try {
            ((TCPMessageChannel) messageChannel).sendMessage((ChannelMessage) message);
        } catch (Exception e) {
            throw new APIException("Message send failed", e);
        }
    }

    /**
     * Returns true only when the connection was CONNECTED and has now been torn down; in any other
     * state it does nothing and returns false, so repeated or nested calls have no effect.
     */
    public final synchronized boolean close(boolean initiated) {

        MessageChannel messageChannel = theMessageChannel;
        if (isConnected()) {
            preClose();
            // Leaving CONNECTED before closing the channel means that a messageChannelClosed
            // callback, re-entering this synchronized method on the same thread, returns false
            // instead of recursing.
            setState(ServerConnectionState.CLOSING);

            if (initiated) {
                // Closing normally performed locally
                if (messageChannel != null) {
                    // The close request to the remote end is best effort; a send failure does not
                    // stop the local close.
                    try {
                        // Inform remote end
                        ((TCPMessageChannel) messageChannel).sendMessage(new CloseRequestMessage());
                    } catch (Exception e) {
                    }
                    messageChannel.close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
                    // The field is cleared so that later sendMessage calls find no channel and
                    // getMessageChannel returns null.
                    theMessageChannel = null;
                }
                closeTask();
                setState(ServerConnectionState.CLOSED);
                connectionClosed();
            } else {
                // Connection closed unexpectedly
                if (messageChannel != null) {
                    messageChannel.close(MessageChannelClosedReason.CONNECTION_LOST, null);
                    theMessageChannel = null;
                }
                closeTask();
                setState(ServerConnectionState.LOST);
                connectionLost();
                
            }
            // The protocol version is reset on both paths, so a later connection starts from 0
            // until it is set again.
            setServerProtocolVersion(0);
            return true;
        }

        return false;
    }

    /**
     * Called before close handling
     */
    protected void preClose() {
    }

    /**
     * Closes the selector registration, ignoring errors, and clears the field so that a second
     * call does nothing.
     */
    private void closeTask() {
        NIOTask task = theTask;
        if (task != null) {
            try {
                task.close();
            } catch (Exception e) {
            }
            theTask = null;
        }
    }

    public final String getClientID() {
        return theClientID;
    }

    public final void setClientID(String id) {
        theClientID = id;
    }

    public final int getServerProtocolVersion() {
        return theServerProtocolVersion;
    }

    public final void setServerProtocolVersion(int version) {
        theServerProtocolVersion = version;
    }

    /**
     * Connect an outbound channel
     * 
     * @param messageChannel
     * @param reconnect
     * @throws ConnectionException
     */
    protected abstract void connect(NIOBufferedChannel messageChannel, boolean reconnect)
        throws ConnectionException;

    /**
     * Connection is closed
     */
    protected abstract void connectionClosed();

    /**
     * Connection lost
     */
    protected abstract void connectionLost();

    @Override
    public void messageChannelStateChanged(MessageChannelState state) {
    }

    @Override
    public void messageSendComplete(MessageChannel channel, final MessageChannelSendResult result) {
    }

    /**
     * Every channel closure, whatever its reason, is treated as a lost connection; if close has
     * already moved the state out of CONNECTED, this call does nothing.
     */
    @Override
    public final void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason,
        final Throwable error) {
        close(false);
    }

    /**
     * Access to the message channel itself
     * 
     * @return the message channel
     */
    public final MessageChannel getMessageChannel() {
        return theMessageChannel;
    }
}
