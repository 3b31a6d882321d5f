/*
 * Runs the client side of an outbound connection to a server: connect chooses a handshake matching
 * the server's transport, records the session identity and server protocol version, and returns
 * the response, which onConnected stores on the server connection. Once connected, messageReceived
 * routes each inbound message by kind to the server connection, the acknowledgement manager or the
 * fragment reassembler. Close and loss events become disconnect notifications, and outbound
 * traffic goes through a non-conflating queue built from the stored configuration. Nearly every
 * callback acts on the one shared server connection object.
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
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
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
import com.dortaria.diffusion.queues.NonConflatingMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueue;
import com.dortaria.diffusion.queues.OutboundMessageQueueImpl;
import com.dortaria.diffusion.queues.OutboundQueueConfiguration;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for Client connections.
 */
public class ClientConnectionHelper extends OutboundConnectionHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ClientConnectionHelper.class);

    private final InternalConnectionType theType;
    private final ConnectionCapabilities capabilities;
    private final ServerConnectionImpl theConnection;
    private final ClientFragmentedMessageHelper theFragmentedMessageHelper;
    private final OutboundQueueConfiguration queueConfiguration;

    /**
     * Construct the helper.
     *
     * @param connectionType
     *            the type of connection
     * @param connection
     *            the server connection
     * @param capabilities
     *            the client capabilities
     * @param queueConfiguration
     *            the queue configuration for the connection
     * @param flowControlBuilder
     *            the flow control manager builder
     */
    public ClientConnectionHelper(
            InternalConnectionType connectionType,
            ServerConnectionImpl connection,
            ConnectionCapabilities capabilities,
            OutboundQueueConfiguration queueConfiguration,
            FlowControlBuilder flowControlBuilder) {

        super(flowControlBuilder);
        theType = connectionType;
        theConnection = connection;
        this.queueConfiguration = queueConfiguration;
        theFragmentedMessageHelper = new ClientFragmentedMessageHelper();
        // Only the capabilities are null-checked here; every handshake built in connect receives
        // them.
        this.capabilities = Objects.requireNonNull(capabilities);
    }

    @Override
    protected synchronized ConnectionResponse connect(
        final NIOBufferedChannel channel,
        final boolean reconnect) throws ConnectionException {
        final ServerDetailsImpl serverDetails = (ServerDetailsImpl) theConnection.getServerDetails();
        final OutboundHandshake handshake;
        // Transport checks run in order TCP, HTTP, WebSocket; only the TCP handshake is given the
        // connection type, and a server matching none fails before any I/O with a
        // ConnectionException.
        if (serverDetails.isTCP()) {
            handshake = new TCPClientOutboundHandshake(getType(), theConnection, reconnect, capabilities);
        } else if (serverDetails.isHTTP()) {
            handshake = new HTTPDuplexClientOutboundHandshake(theConnection, reconnect, capabilities);
        } else if (serverDetails.isWebSocket()) {
            handshake = new WebSocketClientOutboundHandshakeV10(theConnection, reconnect, capabilities);
        } else {
            throw new ConnectionException("Server details " + serverDetails + " not supported");
        }
        final ConnectionResponse connectionResponse = handshake.doHandShake(this, channel);
        // Identity and server protocol version are taken from the handshake response before it is
        // returned, so they are set by the time the caller sees the response.
        setIdentity(connectionResponse.getSessionId());
        setServerProtocolVersion(connectionResponse.getProtocolVersion());
        return connectionResponse;
    }

    @Override
    protected void onConnected(final ConnectionResponse connectionResponse) {
        theConnection.setConnectionResponse(connectionResponse);
    }

    @Override
    public final void messageReceived(
            MessageChannel theChannel,
            ChannelMessage message) throws MessageChannelException {

        // Messages arriving while not connected are dropped silently apart from a debug log, and
        // they do not update the last interaction time.
        if (!isConnected()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Message discarded - not connected");
            }
            return;
        }

        // Any message that gets past the connected check counts as interaction, even one that
        // later fails to process.
        theConnection.setLastInteraction();

        MessageImpl genericMessage = (MessageImpl) message;

        try {
            if (genericMessage.isTopicMessage()) {
                TopicMessageImpl topicMessage = (TopicMessageImpl) genericMessage;
                // Fragments are buffered by the reassembler; a null result means the message is
                // still incomplete, so nothing further happens until the fragment that completes
                // it arrives.
                if (FragmentedMessageHelper.isFragmentedType(topicMessage)) {
                    TopicMessage completeMessage =
                        theFragmentedMessageHelper.addFragment(topicMessage);
                    if (completeMessage == null) {
                        return;
                    } else {
                        topicMessage = (TopicMessageImpl) completeMessage;
                    }
                }
                // The ack flag is read from the message as received, while the ack id is read from
                // the possibly reassembled topic message before it is duplicated; the duplicate is
                // what gets the pending ack id and is passed on.
                if (genericMessage.isAckRequired()) {
                    String ackId = topicMessage.getAckId();
                    topicMessage = topicMessage.duplicate();
                    // When auto-acknowledging, the ack is written before the message is decoded
                    // and delivered; otherwise the id is attached so acknowledgement can happen
                    // later.
                    if (theConnection.isAutoAcknowledging()) {
                        theConnection.writeMessage(new AckMessage(ackId));
                    } else {
                        topicMessage.setPendingAckId(ackId);
                    }
                }
                // Decoding happens only after any reassembly and duplication, so listeners receive
                // the final copy.
                topicMessage.decode(false);
                theConnection.notifyMessage(topicMessage);
            } else if (genericMessage.isAckMessage()) {
                ServerAckManager.INSTANCE.receiveAck(genericMessage.getAckId());
            } else if (genericMessage.isServerPingMessage()) {
                theConnection.notifyPingResponse((ServerPingMessage) genericMessage);
            } else if (genericMessage.isClientPingMessage()) {
                // A client ping is echoed back to the server unchanged.
                theConnection.writeMessage(genericMessage);
            } else if (genericMessage.isCloseRequest()) {
                theConnection.close();
            } else if (genericMessage.isAbortNotification()) {
                // The superclass is told of the rejection before the server connection notifies
                // its own listeners.
                super.notifyRejected();
                theConnection.notifyRejected();
            } else if (genericMessage.isCredentialsRejectedMessage()) {
                theConnection.notifyCredentialsRejected((CredentialsRejectedMessage) genericMessage);
            } else if (genericMessage.isTopicStatus()) {
                theConnection.notifyTopicStatusChange((TopicStatusMessage) genericMessage);
            } else if (genericMessage.isCancelFragments()) {
                theFragmentedMessageHelper.cancel((CancelFragmentedMessage) genericMessage);
            } else {
                // Unknown kinds raise an exception that the catch below logs and swallows, like
                // every other failure here, so no error reaches the caller.
                throw new APIException("Message not recognised " + genericMessage);
            }
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE"), ex);
            }
        }
    }

    @Override
    protected final void connectionClosed() {
        theConnection.notifyDisconnected();
    }

    @Override
    protected final void connectionLost() {
        // The disconnect notification is sent only when the server connection reports it did not
        // handle the loss itself.
        if (!theConnection.handleLostConnection()) {
            theConnection.notifyDisconnected();
        }
    }

    /**
     * Get the type of the connection.
     *
     * @return the connection type
     */
    protected final InternalConnectionType getType() {
        return theType;
    }

    @Override
    protected OutboundMessageQueue createMessageQueue() {
        // Each call builds a new queue from the stored configuration, with a non-conflating inner
        // queue and the superclass's callbacks.
        OutboundMessageQueue result =
            new OutboundMessageQueueImpl(
                queueConfiguration,
                new NonConflatingMessageQueue(),
                getMessageQueueCallbacks());
        return result;
    }
}
