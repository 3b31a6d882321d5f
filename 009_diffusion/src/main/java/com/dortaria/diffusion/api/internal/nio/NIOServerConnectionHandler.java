package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageToClientUnpacker;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.topic.TopicAliasMap;

import java.nio.ByteBuffer;

/**
 * Bridges socket events and raw inbound buffers to the owning ServerConnectionImpl. Subclasses
 * supply the rest of NIOOutboundConnectionHandler.
 */
public abstract class NIOServerConnectionHandler implements NIOOutboundConnectionHandler {
	// ////////////
	// Variables //
	// ////////////

	/**
	 * The connection
	 */
	private ServerConnectionImpl theConnection;

	/**
	 * The credentials
	 */
	private Credentials theCredentials;
	
	/**
	 * Topic alias map.
	 */
	private TopicAliasMap theTopicAliasMap;
	
	// /////////////
	// Constructor //
	// /////////////

	/**
	 * Create a handler for a server connection
	 * 
	 */
	public NIOServerConnectionHandler(ServerConnectionImpl conn, Credentials credentials) {
		theConnection = conn;
		theCredentials = credentials;
		// The alias map is taken once, here, and the same reference is passed to every unpack
		// call.
		theTopicAliasMap = conn.getTopicAliasMap();
	}

	/**
	 * Get the credentials used to connect to the server
	 * 
	 * @return The credentials
	 */
	public Credentials getCredentials() {
		return theCredentials;
	}

	/**
	 * Get the input buffer size for this socket connection
	 * 
	 * @return The input buffer size
	 */
	@Override
	public int getInputBufferSize() {
		return theConnection.getServerDetails().getInputBufferSize();
	}

	/**
	 * Get the output buffer size for this socket connection
	 * 
	 * @return The output buffer size
	 */
	@Override
	public int getOutputBufferSize() {
		return theConnection.getServerDetails().getOutputBufferSize();
	}

	/**
	 * Get the connection using this handler
	 * 
	 * @return The connection
	 */
	protected ServerConnectionImpl getConnection() {
		return (theConnection);
	}

	/**
	 * Called after the socket connection has been closed.
	 */
	@Override
	public void connectionClosed() {
		theConnection.notifyClose();
	}

	/**
	 * Called if the socket connection is lost.
	 */
	@Override
	public void connectionLost() {
		theConnection.notifyLost();
	}

	/**
	 * Handles incoming messages from the socket connection.
	 * 
	 * @param buffer
	 *            The buffer to read the message from
	 */
	@Override
	public void handleBufferMessage(ByteBuffer buffer) {
		// Any failure, including an unrecognised message type, is logged and not rethrown, so one
		// bad buffer never escapes this handler.
		try {
			MessageImpl message = MessageToClientUnpacker.unpack(buffer, theTopicAliasMap);

			if (message.isTopicMessage()) {
				TopicMessageImpl dataMessage = (TopicMessageImpl) message;
				// The ack is written back before listeners are notified. After that, listeners
				// receive a duplicate rather than the unpacked instance.
				if (message.isAckRequired()) {
					theConnection.getController().writeMessage(
							new AckMessage(dataMessage.getAckId()));
					dataMessage = (TopicMessageImpl) dataMessage.duplicate();
				}
				// The body is decoded before notification, so listeners always see the decoded
				// form.
				dataMessage.decode(false);
				theConnection.notifyMessage(dataMessage);
			} else if (message.isServerPingMessage()) {
				theConnection.notifyPingResponse((ServerPingMessage) message);
			} else if (message.isClientPingMessage()) {
				// A client ping is sent straight back to the server as the same message object.
				theConnection.getController().writeMessage(message);
			} else if (message.isCloseRequest()) {
				theConnection.close();
			} else if (message.isAbortNotification()) {
				theConnection.notifyRejected();
			} else
				throw new APIException("Message not recognised " + message);
		} catch (Throwable ex) {
			APILogs.getLogger().severe("Server Connection Failure ", ex);
		}
	}
}
