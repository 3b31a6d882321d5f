/*
 * Turns a buffered channel into a client connection to a server and handles that connection's
 * inbound traffic. connect picks a handshake to match the server details, runs it, and records the
 * session id and protocol version from the response. Once connected, messageReceived sends each
 * inbound message, by kind, to the ServerConnectionImpl, and rebuilds fragmented topic messages
 * through a per-connection ClientFragmentedMessageHelper. Close and loss events are passed on to
 * the connection, and outbound messages go through a concurrent queue limited to 1000 entries.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.ack.ServerAckManager;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientOutboundHandshake;
import com.dortaria.diffusion.comms.tcp.TCPClientOutboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketClientOutboundHandshakeV10;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicStatusMessage;
import com.dortaria.diffusion.queues.ConcurrentMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for turning a channel into a client outbound connection.
 */
public class ClientConnectionHelper extends OutboundConnectionHelper {

  /** Logger */
  private static final Logger LOG =
      LoggerFactory.getLogger(ClientConnectionHelper.class);
  /**
   * Passed to the TCP handshake only; the HTTP and WebSocket handshakes do not receive it.
   */
  private final InternalConnectionType theType;
  private final ConnectionCapabilities capabilities;
  private final ServerConnectionImpl theConnection;
  /**
   * Holds the partial fragments for this connection, keyed by correlation id, until every part of
   * a message has arrived.
   */
  private final ClientFragmentedMessageHelper theFragmentedMessageHelper;

  /**
   * Constructor for message channel passed in.
   *
   * @param connectionType {@link InternalConnectionType}
   * @param connection the {@link ServerConnectionImpl}
   * @param capabilities the connection capabilities
   */
  public ClientConnectionHelper(
      InternalConnectionType connectionType,
      ServerConnectionImpl connection,
      ConnectionCapabilities capabilities) {
    theType = connectionType;
    theConnection = connection;
    theFragmentedMessageHelper = new ClientFragmentedMessageHelper();
    // The assert only runs when assertions are enabled with -ea; otherwise a null is stored
    // without complaint.
    assert capabilities != null : "ConnectionCapabilities is required";
    this.capabilities = capabilities;
  }

  /**
   * The identity and protocol version are set only after doHandShake returns; if the handshake
   * throws ConnectionException, neither is updated.
   */
  @Override
  protected final synchronized ConnectionResponse connect(
      NIOBufferedChannel channel, boolean reconnect)
      throws ConnectionException {
    final OutboundHandshake handshake =
        createHandshake(theConnection, reconnect);
    final ConnectionResponse connectionResponse =
        handshake.doHandShake(this, channel);

    setIdentity(connectionResponse.getSessionId());
    setServerProtocolVersion(connectionResponse.getProtocolVersion());

    return connectionResponse;
  }

  @Override
  protected void notifyRejected() {
    // The base class handling runs before the connection is told; an inbound abort notification
    // also leads here.
    super.notifyRejected();
    theConnection.notifyRejected();
  }

  @Override
  protected void onConnected(ConnectionResponse connectionResponse) {
    theConnection.setConnectionResponse(connectionResponse);
  }

  /**
   * Create the appropriate handshake object based on the connection details.
   *
   * @param connection The connection
   * @param reconnect True if a reconnect
   * @return an appropriate handshake object
   * @throws ConnectionException if the server details are not supported
   */
  protected OutboundHandshake createHandshake(
      ServerConnectionImpl connection,
      boolean reconnect)
      throws ConnectionException {

    // The cast requires the connection's details to be a ServerDetailsImpl, or a
    // ClassCastException is thrown.
    final ServerDetailsImpl serverDetails =
        (ServerDetailsImpl) connection.getServerDetails();

    // Transports are checked in the order TCP, HTTP, WebSocket, and the first match decides the
    // handshake; details matching none fall through to the exception.
    if (serverDetails.isTCP()) {
      return new TCPClientOutboundHandshake(
          getType(),
          connection,
          reconnect,
          capabilities);
    }

    if (serverDetails.isHTTP()) {
      return new HTTPDuplexClientOutboundHandshake(
          connection,
          reconnect,
          capabilities);
    }

    if (serverDetails.isWebSocket()) {
      return new WebSocketClientOutboundHandshakeV10(
          connection,
          reconnect,
          capabilities);
    }

    throw new ConnectionException(
        "Server details " + serverDetails + " not supported");
  }

  @Override
  public final void messageReceived(
      MessageChannel channel,
      ChannelMessage channelMessage)
      throws MessageChannelException {

    // Messages that arrive while not connected are dropped before the last-interaction time is
    // touched.
    if (!isConnected()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Message discarded - not connected");
      }
      return;
    }
    // This is refreshed for every accepted message, including pings and messages that are later
    // rejected as unrecognised.
    theConnection.setLastInteraction();

    final MessageImpl message = (MessageImpl) channelMessage;

    try {
      if (message.isTopicMessage()) {
        TopicMessageImpl topicMessage =
            (TopicMessageImpl) message;

        // is this a fragment ?
        if (FragmentedMessageHelper.isFragmentedType(topicMessage)) {
          // group it and wait for it to be ready
          final TopicMessage completeMessage =
              theFragmentedMessageHelper.addFragment(topicMessage);
          // A null result means parts are still missing, so nothing is delivered until the
          // fragment that completes the set arrives.
          if (completeMessage == null) {
            // we'll be contacted again when ready
            return;
          }
          // From here topicMessage is the rebuilt whole, but the ack check below still reads the
          // fragment that completed the set.
          topicMessage = (TopicMessageImpl) completeMessage;
        }

        // Turn the message into a form we can give out
        if (message.isAckRequired()) {
          // The ack id is taken before duplicating. With auto-acknowledge the ack is written
          // before the message is delivered; otherwise it is kept on the duplicate so it can be
          // acknowledged later.
          final String ackId = topicMessage.getAckId();
          topicMessage = topicMessage.duplicate();

          if (theConnection.isAutoAcknowledging()) {
            theConnection.writeMessage(new AckMessage(ackId));
          } else {
            // Set the ack id so we can ack it later
            topicMessage.setPendingAckId(ackId);
          }
        }
        // The message is decoded before it is handed to the connection.
        topicMessage.decode(false);
        theConnection.notifyMessage(topicMessage);
      } else if (message.isAckMessage()) {
        ServerAckManager.INSTANCE.receiveAck(message.getAckId());
      } else if (message.isServerPingMessage()) {
        theConnection.notifyPingResponse((ServerPingMessage) message);
      } else if (message.isClientPingMessage()) {
        // A client ping is written back to the server unchanged.
        theConnection.writeMessage(message);
      } else if (message.isCloseRequest()) {
        theConnection.close();
      } else if (message.isAbortNotification()) {
        notifyRejected();
      } else if (message.isCredentialsRejectedMessage()) {
        theConnection.notifyCredentialsRejected(
            (CredentialsRejectedMessage) message);
      } else if (message.isTopicStatus()) {
        theConnection.notifyTopicStatusChange(
            (TopicStatusMessage) message);
      } else if (message.isCancelFragments()) {
        theFragmentedMessageHelper.cancel((CancelFragmentedMessage) message);
      } else {
        // This is caught just below like any other failure, so an unknown message is only logged
        // and messageReceived still returns normally.
        throw new APIException("Message not recognised " + message);
      }
    } catch (Throwable e) {
      if (LOG.isErrorEnabled()) {
        LOG.error(
            I18nUtils.getText("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE"),
            e);
      }
    }
  }

  @Override
  protected final void connectionClosed() {
    theConnection.notifyDisconnected();
  }

  @Override
  protected final void connectionLost() {
    // notifyDisconnected is called only when handleLostConnection returns false.
    if (!theConnection.handleLostConnection()) {
      theConnection.notifyDisconnected();
    }
  }

  /**
   * Gets the type for this connection.
   *
   * @return The connection type
   */
  protected final InternalConnectionType getType() {
    return theType;
  }

  @Override
  protected OutboundMessageQueue getMessageQueue() {
    // Each call builds a new queue, so callers share a queue only if they hold on to the returned
    // instance.
    OutboundMessageQueue result = new OutboundMessageQueue(
        new ConcurrentMessageQueue(),
        getMessageQueueCallbacks());

    result.setMaximumQueueSize(1000);

    return result;
  }
}
