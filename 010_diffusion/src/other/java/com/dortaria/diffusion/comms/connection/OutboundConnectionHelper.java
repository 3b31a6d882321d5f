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
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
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
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.MessagingMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerFlowMeasurement;
import com.dortaria.diffusion.multiplexer.events.ClientFlushAndCloseEvent;
import com.dortaria.diffusion.multiplexer.events.ClientNotifyCloseEvent;
import com.dortaria.diffusion.multiplexer.events.ClientWakeupEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueueFactory;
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
 * Helper class for outward-bound (API-originated) connection-oriented classes.
 */
public abstract class OutboundConnectionHelper implements MessageChannelListener, OutboundClientConnection {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(OutboundConnectionHelper.class);
  private final FlowControlBuilder flowControlBuilder;
  /**
   * Starts as NO_FLOW_CONTROL and is replaced only once a multiplexer client exists. It is
   * volatile because sendMessage runs on caller threads.
   */
  private volatile FlowControl flowControl = FlowControl.NO_FLOW_CONTROL;

  /**
   * Server Details.
   */
  private ServerDetails theServerDetails;
  /**
   * Message Channel.
   */
  private MessageChannel theMessageChannel = null;
  /**
   * Identity.
   */
  private String theIdentity = null;
  /**
   * Protocol Version.
   */
  private int theServerProtocolVersion = 0;

  /**
   * State.
   */
  private volatile ServerConnectionState theState = ServerConnectionState.CLOSED;

  /**
   * MultiplexerClient
   */
  private volatile MessagingMultiplexerClient mxerClient;

  /**
   * Constructor.
   *
   * @param flowControlBuilder The builder used to create the flow control
   */
  public OutboundConnectionHelper(FlowControlBuilder flowControlBuilder) {
    this.flowControlBuilder = flowControlBuilder;
  }

  /**
   * Set the connection status.
   *
   * @param state The state
   */
  private final void setState(ServerConnectionState state) {
    theState = state;
  }

  /**
   * Retrieve the current state of the connection.
   *
   * @return The state
   */
  public final ServerConnectionState getState() {
    return theState;
  }

  /**
   * Is the current state of the connection equal to CONNECTED?
   *
   * @return true or false
   */
  public final boolean isConnected() {
    return getState() == ServerConnectionState.CONNECTED;
  }

  /**
   * Can the connection accept outbound messages?
   *
   * @return true or false
   */
  public boolean canSend() {
    return getState() == ServerConnectionState.CONNECTED ||
        getState() == ServerConnectionState.CLOSING;
  }

  /**
   * Is the current state of the connection a closed state?
   *
   * @return true or false
   */
  public final boolean isClosed() {
    return getState().closedState();
  }

  /**
   * Get the Server Details.
   *
   * @return The server details
   */
  public final ServerDetails getServerDetails() {
    return theServerDetails;
  }

  /**
   * Set the server details.
   *
   * @param serverDetails The server details
   *
   * @throws APIException If the server is connected
   *
   */
  public final void setServerDetails(ServerDetails serverDetails) throws APIException {
    // Only CONNECTED blocks the change. The details can still be replaced while CONNECTING or
    // CLOSING.
    if (isConnected()) {
      throw new APIException("Server Details can not be changed whilst connected");
    }

    theServerDetails = serverDetails;
  }

  /**
   * Set the message channel to read.
   *
   * @param messageChannel The message channel
   */
  public final void setMessageChannel(MessageChannel messageChannel)
  {
    theMessageChannel = messageChannel;
    // Registering as listener routes channel closure to messageChannelClosed.
    theMessageChannel.addListener(this);
  }

/**
 * Connect using the MUX protocol, using default settings.
 *
 * @throws AuthorisationException If authorisation fails
 * @throws APIException If network IO fails during MUX protocol bind.
 */
  public final synchronized void connect(boolean reconnect) throws AuthorisationException, APIException
  {
    // connect and close share this object's lock, so they never interleave.
    if(isConnected()) {
      return;
    }

    if (theServerDetails == null) {
      throw new APIException("No server details have been specified");
    }
    // This configured write timeout is used only to construct the channel. It is overridden below
    // by the server details' write timeout.
    final long writeTimeout = ConfigManager.getConfig().getTimeouts().getWriteTimeout();
    NIOBufferedChannel channel=null;

    setState(ServerConnectionState.CONNECTING);
    try
    {
      SocketChannel socketChannel;
      final ProxyConnector proxyConnector = theServerDetails.getProxyConnector();
      if (proxyConnector == null) {
        socketChannel = openSocketChannel(theServerDetails);
      }
      else {
        // A proxy handshake returns an already connected channel. The buffer sizes, TCP_NODELAY
        // and local bind set in openSocketChannel are not applied on this path.
        socketChannel = proxyConnector.doHandshake(theServerDetails);
      }

      final int inputBufferSize = theServerDetails.getInputBufferSize();
      final DirectChannelCloser closer =  new DirectChannelCloser();

      if (theServerDetails.isSecureConnection()) {
        NIOSSLChannel sslChannel = new NIOSSLChannel(
            socketChannel,
            inputBufferSize,
            theServerDetails.getSSLContext(),
            true,
            writeTimeout,
            closer
        );
        // The TLS handshake completes before the subclass bind sequence sends anything over the
        // channel.
        channel = sslChannel;
        sslChannel.handShake();
      }
      else {
        channel = new NIOBufferedChannel(
          socketChannel,
          inputBufferSize,
          writeTimeout,
          closer
        );
      }
      channel.setWriteTimeout(theServerDetails.getWriteTimeout());
      final ConnectionResponse response = connect(channel, reconnect);

      // The subclass connect(channel, reconnect) must have called setMessageChannel. The cast
      // below also requires it to be a TCPMessageChannel. A ClassCastException ends up in the
      // catch and is reported as APIException.
      assert theMessageChannel != null;

      setIdentity( response.getSessionId() );
      setServerProtocolVersion(response.getProtocolVersion());

      // create fully bound and connected multiplexer client
      MessagingMultiplexerClient mc = new MultiplexerClientImpl(this, createMessageQueue()) {
          @Override
          public boolean prepareToWrite(ChannelMessage channelMessage) {
              return true;
          }
      };
      mc.setMessageChannel(getMessageChannel());
      registerMultiplexerClient(mc);
      // Flow control measures this multiplexer client, so it can only be built after the client is
      // created and registered.
      flowControl = flowControlBuilder.with(new MultiplexerFlowMeasurement(mc)).build();

      if (reconnect) {
        // announce to the client that there may be data waiting to be sent
        multiplexerEvent(mc, new ClientWakeupEvent(mc));
      }
      // register the connection only after the multiplexer client is registered.
      mxerClient = mc;
      final TCPMessageChannel tcpMessageChannel = (TCPMessageChannel)theMessageChannel;

      // CONNECTED is set before onConnected and before the read selector registration, so canSend
      // is already true in onConnected.
      setState(ServerConnectionState.CONNECTED);
      onConnected(response);

      // register the connection with message channel to allow messages to be dispatched.
      OutboundReadSelectors.INSTANCE.registerConnection(socketChannel, tcpMessageChannel);
    }
    catch (Throwable ex)
    {
      // Any Throwable, including Errors, reaches cleanupOnFailedConnect, which always throws, so a
      // failed connect never returns normally.
      cleanupOnFailedConnect(channel, ex);
    }
  }

    protected void registerMultiplexerClient(MultiplexerClient mc) {
      APIMultiplexerManager.INSTANCE.registerClient(mc);
    }

    /**
     * Always throws. The state becomes CLOSED, both channels are closed, and errors from closing
     * are swallowed. A ConnectionException whose response is REJECTED becomes
     * AuthorisationException. An AuthorisationException is rethrown unchanged. Anything else is
     * wrapped in APIException.
     */
    private void cleanupOnFailedConnect(NIOBufferedChannel channel, Throwable ex) throws AuthorisationException, APIException {
        setState(ServerConnectionState.CLOSED);
        if (theMessageChannel != null) {
            try {
                theMessageChannel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, ex);
            }
            catch (Exception ignore) {
                //ignore
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignore) {
                LOG.debug("Failure when closing channel.", ex);
            }
        }
        if (ex instanceof ConnectionException) {
            final ConnectionException e = (ConnectionException)ex;
            final ConnectionResponse response = e.getConnectionResponse();
            // The response can be null when the failure happened before the server replied.
            if (response != null && response.getCode() == ResponseCode.REJECTED) {
                throw new AuthorisationException(e.getMessage());
            }
        }
        if (ex instanceof AuthorisationException) {
            throw (AuthorisationException)ex;
        }
        throw new APIException("Connection to " + theServerDetails + " has failed", ex);
    }

    protected void onConnected(ConnectionResponse connectionResponse) {
    }

  protected abstract OutboundMessageQueue createMessageQueue();

  private final static class SendMessage implements MultiplexerEvent
  {
    private final Message message;
    private final MultiplexerClient client;
    private final MessagePriority priority;

    /**
     * Each SendMessage raises the client's pending count, and only handleEvent lowers it. An
     * instance must be enqueued and handled exactly once, or the count stays raised.
     */
    public SendMessage(MultiplexerClient client, Message message, MessagePriority priority)
    {
      this.client = client;
      this.message = message;
      this.priority = priority;

      // mark inflight operation (message publish) to avoid client to be collected by GC.
      client.incrementPendingOperations();
    }

    @Override
    public void handleEvent(Multiplexer theMultiplexer, Bucket<MultiplexerClient> clientBucket)
    {
      client.decrementPendingOperations();
      // The client is added to the bucket only when queueMessage returns true.
      if (client.queueMessage(message, priority)) {
        clientBucket.add(client);
      }
    }
  }

  private final OutboundMessageQueueFactory.Callbacks messageQueueCallbacks = new OutboundMessageQueueFactory.Callbacks () {

    @Override
    public FragmentedMessageSender createFragmentedMessageSender(TopicMessageImpl m, MessagePriority p) {
      return new OutboundConnectionFragmentedMessageSender(m, p, OutboundConnectionHelper.this);
    }

    @Override
    public String getOwner() {
      return OutboundConnectionHelper.this.getIdentity();
    }

    @Override
    public void notifyLowerThreshold(int availableQCapacity) {
      LOG.debug("{} has been notified that queue lower threshold has been reached", OutboundConnectionHelper.this);
    }

    @Override
    public void notifyUpperThreshold(int availableQCapacity) {
      LOG.debug("{} has been notified that queue upper threshold has been reached", OutboundConnectionHelper.this);
    }

    @Override
    public boolean topicMessageQueueCheck(TopicMessage _message) {
      // Every topic message passes this check. The threshold callbacks above only log.
      return true;
    }
  };

  /**
   * Obtain the callbacks for the OutboundMessageQueueFactory
   */
  protected final OutboundMessageQueueFactory.Callbacks getMessageQueueCallbacks()
  {
    return messageQueueCallbacks;
  }

  /**
   * A function for subclasses to move the connection into the rejected state
   */
  protected final void notifyRejected()
  {
    setState(ServerConnectionState.REJECTED);
  }

  /**
   * Open a socket channel
   *
   * @param serverDetails      The server details
   * @return The SocketChannel.
   */
  private SocketChannel openSocketChannel(ServerDetails serverDetails)
          throws ConnectionException
  {
    SocketChannel channel = null;
    try
    {
      final InetSocketAddress socketAddress = new InetSocketAddress(serverDetails.getHost(), serverDetails.getPort());
      channel = SocketChannel.open();
      // Socket.connect with a timeout on a channel's socket requires blocking mode. Otherwise it
      // throws IllegalBlockingModeException.
      channel.configureBlocking(true);

      final Socket socket = channel.socket();
      socket.setTcpNoDelay(true);

      final int sendBufferSize = serverDetails.getOutputBufferSize();
      final int receiveBufferSize = serverDetails.getInputBufferSize();

      // Buffer sizes are set before connecting, since a receive buffer above 64K must be set
      // before the connection is established to take effect.
      socket.setReceiveBufferSize(serverDetails.getInputBufferSize());
      socket.setSendBufferSize(serverDetails.getOutputBufferSize());

      // The operating system may grant a different size. A mismatch is only logged, and the
      // connection proceeds with what was granted.
      final int actualSendBufferSize = socket.getSendBufferSize();
      final int actualReceiveBufferSize = socket.getReceiveBufferSize();

      if (actualSendBufferSize != sendBufferSize) {
        if (LOG.isInfoEnabled()) {
          LOG.info(I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER"), "Outbound Connection",
              ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
              ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
        }
      }
      else if (LOG.isTraceEnabled()) {
        LOG.trace("Outbound Connection: socket send buffer requested was allocated: {}",
            ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
      }

      if (actualReceiveBufferSize != receiveBufferSize) {
        if (LOG.isInfoEnabled()) {
          LOG.info(I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER"), "Outbound Connection",
              ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
              ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
        }
      }
      else {
        LOG.trace("Outbound Connection: socket receive buffer requested was allocated: {}",
            ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
      }

      // Binding must precede connect. A BindException here gets its own message below.
      if (serverDetails.getLocalSocketAddress() != null) {
        socket.bind(serverDetails.getLocalSocketAddress());
      }

      long connectionTimeout = theServerDetails.getConnectionTimeout();
      // A timeout below 1 ms falls back to the configured default. For example, 0 or -5 uses the
      // configured value, and 5000 is used as is.
      if (connectionTimeout < 1) {
        connectionTimeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();
      }
      channel.socket().connect(socketAddress, (int) connectionTimeout);

      return channel;
    }
    catch(BindException ex) {
      closeQuietly(channel);
      throw new ConnectionException(String.format("Cannot bind socket to local address \"%s\": %s",
          serverDetails.getLocalSocketAddress(),
          ex.getLocalizedMessage()),
          ex);
    }
    catch(Throwable ex)
    {
      closeQuietly(channel);
      throw new ConnectionException("Unable to open socket connection for "+serverDetails, ex);
    }
  }

  /**
   * Close a socket channel, ignoring any failure.
   *
   * @param channel The channel, may be null
   */
  private static void closeQuietly(SocketChannel channel)
  {
    if (channel != null) {
      try {
        channel.close();
      }
      catch (IOException ignore) {
        // ignore
      }
    }
  }

  /**
   * Close down the connection to the server and send a CLOSE message to the server.
   *
   * @param normal - Close normally - send a close message first.
   * @param cause The cause of the close, passed to the message channel
   * @return true if the connection was closed
   */
  public final synchronized boolean close( boolean normal, Throwable cause )
  {
    // Kept in a local because theMessageChannel is cleared during close.
    MessageChannel messageChannel = theMessageChannel;

    // Only a CONNECTED connection is closed. In any other state, including CLOSING, this returns
    // false, so a repeated or nested close does nothing.
    if (isConnected())
    {
      //-------------------------------------------------------------------
      // Inform the derived classes that the connection is about to close
      //-------------------------------------------------------------------
      preClose();

      //-------------------------------------------------------------------
      // Send a close request through to the server if we are connected
      // and in normal mode
      //-------------------------------------------------------------------

      setState(ServerConnectionState.CLOSING);

      final MessagingMultiplexerClient mc = mxerClient;

      if (normal) {
        if (messageChannel != null) {
          try {
            sendMessage(new CloseRequestMessage(), MessagePriority.NORMAL);
          }
          catch (Exception ex) {
            // ignore
          }
        }
        // the multiplexer thread is expected to do the cleanup
        // by processing ClientFlushAndCloseEvent
        final ClientFlushAndCloseEvent event = new ClientFlushAndCloseEvent(mc);
        multiplexerEvent(mc, event);
        try {
          // The flush is awaited for at most 100 ms. The channel is then closed whether or not the
          // multiplexer has finished.
          event.await(100, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
          // restore the interrupt status
          Thread.currentThread().interrupt();
        }
        // Once this is cleared, sendMessage returns false for this connection.
        mxerClient = null;
        if (messageChannel != null) {
          messageChannel.close( MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, cause );
        }
        theMessageChannel = null;
        setState(ServerConnectionState.CLOSED);
        connectionClosed();
      }
      //-------------------------------------------------------------------
      // Otherwise we can close the message channel immediately
      //-------------------------------------------------------------------
      else
      {
        // On an abnormal close the channel is closed first, then the multiplexer is notified. The
        // state ends as LOST, not CLOSED, and connectionLost is called instead of
        // connectionClosed.
        if (messageChannel != null) {
          messageChannel.close(MessageChannelClosedReason.CONNECTION_LOST, cause);
          theMessageChannel = null;
        }
        multiplexerEvent(mc, new ClientNotifyCloseEvent(mc));
        setState(ServerConnectionState.LOST);
        connectionLost();
      }
      // The protocol version is reset on both close paths. The identity is kept.
      setServerProtocolVersion(0);
      return true;
    }
    return false;
  }


  /**
   * Hook called before the connection is closed. Helper to simplify sub-classes.
   */
  protected void preClose() {
    // no op
  }

  /**
   * Return the identity of the outbound connection.
   *
   * @return The identity of the outbound connection
   */
  @Override
  public final String getIdentity()
  {
    return theIdentity;
  }

  /**
   * Set the identity
   *
   * @param identity The identity
   */
  protected final void setIdentity(String identity)
  {
    theIdentity = identity;
  }

  /**
   * Get the server protocol version.
   *
   * @return The server protocol version
   */
  public final int getServerProtocolVersion()
  {
    return theServerProtocolVersion;
  }

  /**
   * Set the server protocol version.
   *
   * @param serverProtocolVersion The integer representing the server protocol version
   */
  public final void setServerProtocolVersion(int serverProtocolVersion)
  {
    theServerProtocolVersion = serverProtocolVersion;
  }

  @Override
  public void messageSendComplete(MessageChannel channel, MessageChannelSendResult result) {
  }

  @Override
  public final void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
    // Connection lost or failed to open.
    final MessagingMultiplexerClient mc = mxerClient;
    final Multiplexer multiplexer = mc == null ? null : mc.getMultiplexer();
    if (multiplexer == null || !multiplexer.isMultiplexerThread()) {
      // The close(false) below is skipped on the multiplexer thread. close is synchronized, and
      // close(true) can hold the lock while it waits up to 100 ms for that thread. When close
      // itself closes the channel, the state is already CLOSING, so this nested call returns
      // false.
      close(false, cause);
    }
  }

  /**
   * Retrieve MessageChannel
   * Likely to be called from peer's connectionResponseProcessed() during connect.
   * @return the message channel
   */
  public final MessageChannel getMessageChannel()
  {
    return theMessageChannel;
  }

  /**
   * A method that each derived class implements to define the nature of the bind sequence.
   *
   * @param channel   The channel to bind over
   * @param reconnect True if a reconnect is requested
   * @return The connection response
   */
  protected abstract ConnectionResponse connect(NIOBufferedChannel channel, boolean reconnect) throws ConnectionException;


  /**
   * Call back used to inform subclasses that the connection has deliberately closed.
   * Note that this does not correspond to a failure to connect.
   */
  protected abstract void connectionClosed();

  /**
   * Call back used to inform subclasses that the connection has been lost.
   * Note that this does not correspond to a failure to connect.
   */
  protected abstract void connectionLost();


  protected final boolean multiplexerEvent(MultiplexerEvent event) {
    return multiplexerEvent(mxerClient, event);
  }

  /**
   * Returns false and drops the event when there is no client or the client has no multiplexer.
   */
  private final static boolean multiplexerEvent(MultiplexerClient mxerClient, MultiplexerEvent event) {
    if(mxerClient != null) {
      final Multiplexer multiplexer = mxerClient.getMultiplexer();
      if (multiplexer != null) {
        multiplexer.enqueueEvent(event);
        return true;
      }
    }
    return false;
  }

  /**
   * Sends a message to the server.
   *
   * @param message Message
   * @param priority The message priority
   * @return false if the message could not be sent
   */
  public boolean sendMessage(Message message, MessagePriority priority) {
    // Sending is accepted while CONNECTED or CLOSING.
    if (!canSend()) {
      return false;
    }
    try {
      // ensure that the message is fully encoded.
      if (message.isTopicMessage()) {
        ((TopicMessageImpl)message).encode();
      }
      ((MessageImpl)message).setLocked(true);
      final MessagingMultiplexerClient mc = mxerClient;
      if (mc == null) {
            // The client must have been lost or terminated.
            return false;
      }

      // Flow control is applied on the caller's thread. Anything it throws closes the connection
      // through the catch below.
      flowControl.apply();

      // Still returns true when no multiplexer took the event. That case is only logged.
      if (!multiplexerEvent(mc, new SendMessage(mc, message, priority))) {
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
      // Any failure here closes the connection abnormally, including a message that is not a
      // MessageImpl.
      close(false, t);
      return false;
    }
  }

  @Override
  public void close(ClientCloseReason _closeReason, Throwable _throwable) {
    // The close reason is not used. This always takes the abnormal close path.
    close(false, _throwable);
  }
}
