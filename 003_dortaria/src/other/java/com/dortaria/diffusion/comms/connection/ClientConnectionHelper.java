package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.ack.ServerAckManager;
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
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.TopicStatusMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for the client side of a connection to a server.
 */
public class ClientConnectionHelper extends OutboundConnectionHelper {
	private static final Logger LOG = LoggerFactory.getLogger(ClientConnectionHelper.class);

	/**
	 * Only read through getType, which passes it to the TCP handshake; the HTTP and WebSocket
	 * handshakes are built without it.
	 */
	private final byte theType;
	private final ServerConnectionImpl theConnection;
	private final ClientFragmentedMessageHelper theFragmentedMessageHelper;

	/**
	 * Create a new client connection helper for the specified connection.
	 * 
	 * @param type
	 *            the client connection type
	 * @param connection
	 *            the client connection
	 */
	public ClientConnectionHelper(byte type, ServerConnectionImpl connection) {
		theType = type;
		theConnection = connection;

		// helper for fragmented messages coming back from the server
		theFragmentedMessageHelper = new ClientFragmentedMessageHelper();
	}

	/**
	 * Obtain the connection associated with this helper.
	 * 
	 * @return the connection.
	 */
	public final ServerConnectionImpl getConnection() {
		return theConnection;
	}

	/**
	 * Synchronized so two connects on the same helper cannot run their handshakes at once. The
	 * client ID and server protocol version are stored on this helper before the response reaches
	 * the connection. If the handshake throws, none of the three is updated.
	 */
	@Override
	protected final synchronized void connect(NIOBufferedChannel nioBufferedChannel, boolean reconnect) throws ConnectionException {
		ServerConnectionImpl connection = getConnection();

		// determine the handshake from the server details
		OutboundHandshake handshake = createHandshake(connection, reconnect);
		ConnectionResponse connectionResponse = handshake.doHandShake(this, nioBufferedChannel);
		setClientID(connectionResponse.getData());
		setServerProtocolVersion(connectionResponse.getResponseVersion());
		connection.setConnectionResponse(connectionResponse);
	}

	/**
	 * Create the handshake to use.
	 * 
	 * @param connection
	 *            the connection performing the handshake
	 * @param reconnect
	 *            whether this is a reconnection
	 * @return the handshake.
	 * @throws ConnectionException
	 *             if the server details are not supported.
	 */
	protected OutboundHandshake createHandshake(ServerConnectionImpl connection, boolean reconnect) throws ConnectionException {
		// Assumes the connection's server details are a ServerDetailsImpl. Transports are tested
		// in the order TCP, HTTP, WebSocket and the first match wins; any other kind fails the
		// connect.
		ServerDetailsImpl serverDetails = (ServerDetailsImpl) connection.getServerDetails();
		if (serverDetails.isTCP()) {
			return new TCPClientOutboundHandshake(getType(), connection, reconnect);
		}
		else if (serverDetails.isHTTP()) {
			return new HTTPDuplexClientOutboundHandshake(connection, reconnect);
		}
		else if (serverDetails.isWebSocket()) {
			return new WebSocketClientOutboundHandshakeV10(connection, reconnect);
		}
		else {
			throw new ConnectionException("Server details " + serverDetails + " not supported");
		}
	}

	@Override
	public final void messageReceived(MessageChannel source, ChannelMessage msg) throws MessageChannelException {
		// Dropped before the last interaction time is updated, so messages arriving while not
		// connected do not postpone the automatic ping.
		if (!isConnected()) {
			// just drop it
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message discarded - not connected");
			}
			return;
		}

		// update time for automatic ping
		theConnection.setLastInteraction();

		// Every inbound message is assumed to be a MessageImpl; a failing cast is caught and
		// logged below.
		MessageImpl message = (MessageImpl) msg;
		try {
			TopicMessageImpl topicMessage;
			if (message.isTopicMessage()) {
				topicMessage = (TopicMessageImpl) message;

				// part of fragmented message
				if (FragmentedMessageHelper.isFragmentedType(topicMessage)) {
					// Only a reassembled message goes on to acknowledgement and notification. A
					// null result means more parts are due, or that rebuilding failed or met an
					// unexpected type; in those cases the stored parts have already been
					// discarded.
					TopicMessage completeMsg = theFragmentedMessageHelper.addFragment(topicMessage);

					// keep waiting for more
					if (completeMsg == null) {
						return;
					}
					topicMessage = (TopicMessageImpl) completeMsg;
				}

				// Tested on the received message, which for fragmented input is the fragment that
				// completed it.
				if (message.isAckRequired()) {
					String ackId = topicMessage.getAckId();

					// work on a copy so that setting the pending ack id does
					// not affect the received message
					topicMessage = (TopicMessageImpl) topicMessage.duplicate();

					// should acknowledgement occur now?
					if (theConnection.isAutoAcknowledging()) {
						// immediate acknowledgement required
						theConnection.writeMessage(new AckMessage(ackId));
					}
					else {
						// pending acknowledgement
						topicMessage.setPendingAckId(ackId);
					}
				}

				// ensure that it is in readable form before notifying the
				// listeners
				topicMessage.decode(false);
				theConnection.notifyMessage(topicMessage);
			}
			else if (message.isAckMessage()) {
				// acknowledgement receipt - notify the ack manager
				ServerAckManager.INSTANCE.receiveAck(message.getAckId());
			}
			else if (message.isServerPingMessage()) {
				// ping response from the server - notify waiting.
				theConnection.notifyPingResponse((ServerPingMessage) message);
			}
			else if (message.isClientPingMessage()) {	
				// pass it back to the server
				theConnection.writeMessage(message);
			}
			else if (message.isCloseRequest()) {
				// server asked for the connection to be closed
				theConnection.close();
			}
			else if (message.isAbortNotification()) {
				// connection aborted by the server
				theConnection.notifyRejected();
			}
			else if (message.isCredentialsRejectedMessage()) {
				// connection attempt with bad credentials
				theConnection.notifyCredentialsRejected((CredentialsRejectedMessage) message);
			}
			else if (message.isTopicStatus()) {
				theConnection.notifyTopicStatusChange((TopicStatusMessage) message);
			}
			else if (message.isCancelFragments()) {
				theFragmentedMessageHelper.cancel((CancelFragmentedMessage) message);
			}
			else {
				// An unrecognised message is handled like any other failure: it is logged by the
				// catch below and not passed back to the channel.
				throw new APIException("Message not recognised " + message);
			}
		}
		catch (Throwable ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error(I18nUtils.getText("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE"), ex);
			}
		}
	}

	@Override
	protected final void connectionClosed() {
		// notify connection that it is disconnected
		theConnection.notifyDisconnected();
	}

	@Override
	protected final void connectionLost() {
		// The connection is reported as disconnected only when it does not deal with the loss
		// itself.
		if (!theConnection.handleLostConnection()) {
			// notify connection that it is closed
			theConnection.notifyDisconnected();
		}
	}

	/**
	 * Obtain the type of connection component.
	 * 
	 * @return the type
	 */
	protected final byte getType() {
		return theType;
	}
}
