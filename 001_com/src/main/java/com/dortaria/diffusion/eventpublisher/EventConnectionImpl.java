package com.dortaria.diffusion.eventpublisher;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.InboundConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionDetails;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.MessageFromEventPublisherUnpacker;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.nio.NIOInboundConnectionImpl;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.EventPublisherAcceptor;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.topic.TopicAliasMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * EventConnection represents an inbound connection from an event publisher
 * client.
 * 
 */
public final class EventConnectionImpl extends NIOInboundConnectionImpl implements EventConnectionImplMBean, EventConnection, Manageable {
	/** the client's identifier */
	private String theId;

	/** total number of messages published since connection */
	private long theTotalNumberOfMessages = 0;

	/**
	 * flag indicating that the connection is open and can accept and deliver
	 * messages
	 */
	private boolean thisIsConnected = false;

	/**
	 * cache of the publisher's topic names and aliases
	 */
	private TopicAliasMap theTopicAliasMap = new TopicAliasMap();

	/**
	 * create a new EventConnection.
	 * 
	 * @param id
	 *            the connection identifier
	 */
	public EventConnectionImpl(final String id, final Acceptor acceptor, final NIOConnectionChannel channel) throws ConnectionException {
		// setConnectRunner is called last so the runner only sees a connection whose id is already
		// set.
		super(acceptor, channel);
		theId = id;
		setConnectRunner();
	}

	/**
	 * @return true if the connection is closed.
	 */
	@Override
	protected boolean isClosed() {
		// A connection counts as closed both before accept() and after stopEventClient() has run.
		return !thisIsConnected;
	}

	/**
	 * implements the management interface getter.
	 */
	@Override
	public final String getManagementName() {
		return getId();
	}

	/**
	 * implements the management interface getter.
	 */
	@Override
	public final String getManagementType() {
		return "Event Publisher Client";
	}

	/**
	 * A timeout stops the client without logging and without sending a close request.
	 */
	@Override
	public final void handleConnectionTimeout() {
		stopEventClient();
	}

	@Override
	public synchronized boolean accept() throws ConnectionException {
		// The flag is set before the handshake so isClosed() is false while it runs. It is reset
		// only if a ConnectionException escapes.
		thisIsConnected = true;

		try {

			// The handshake uses blocking I/O. The channel is switched to non-blocking only after
			// the connected response has been written.
			NIOConnectionChannel channel = getChannel();
			// get the connection details from the client
			NIOConnectionDetails connectionDetails = new NIOConnectionDetails(channel, (byte) 1);

			// accept the connection
			connectionDetails.acceptConnection();

			// write the welcome connection details
			connectionDetails.writeConnectedResponse(getId());

			// record the client's capabilities
			setCapabilities(connectionDetails.getCapabilities());

			// switch the channel to non-blocking mode
			channel.configureBlocking(false);

			// establish whether fine logging is enabled and, if so, log
			// a 'fine' message
			LogWriter logger = getLogger();
			if (logger.isFineLogging()) {
				logger.fine("Event Publisher Connection Accepted from " + channel.getRemoteAddress());
			}

			// register the client as manageable
			Management.register(this);

			// establish the read/write handler
			setProcessRunner();

			// notify the acceptor that the conversation is complete
			getAcceptor().connectionComplete(this);

			// notify the publisher engine that the connection is accepted
			PublisherManager.notifyEventConnectionAccepted(this);
		} catch (ConnectionException ex) {

			// the connection is not established
			thisIsConnected = false;

			// Rethrown after resetting the flag. The acceptor and PublisherManager are not
			// notified if any earlier step failed.
			throw ex;
		}

		// return true as connection has been established ok.
		return true;
	}

	/**
	 * Calls connectionLost(null), so the log line reads "Connection <id> lost" with no reason
	 * appended.
	 */
	@Override
	public final void handleEOF() {
		// log the lost connection and stop the client
		connectionLost(null);

		// cancel the selection key if it is still registered
		SelectionKey key = getSelectionKey();
		// The key is cleared after cancelling so that a second EOF does not cancel it again.
		if (key != null) {
			key.cancel();
			setSelectionKey(null);
		}
	}

	/**
	 * called when an exception is thrown while reading or writing to the
	 * connection.
	 * 
	 * If the exception was an IOException or a DiffusionException flagged as
	 * an IO error, the connection is logged as lost. Any other throwable is
	 * logged as an invalid message. In every case the client is stopped.
	 */
	@Override
	public final synchronized void handleException(Throwable ex) {
		// Exceptions that arrive after the client has stopped are ignored, so a failing connection
		// is reported once.
		if (thisIsConnected) {
			if (ex instanceof IOException) {
				// connection is lost
				connectionLost(ex);
				return;
			} else if (ex instanceof DiffusionException) {
				DiffusionException de = (DiffusionException) ex;
				if (de.isIOError()) {
					// connection is lost
					connectionLost(ex);
					return;
				}
			}
			// Any other failure is logged at severe level as an invalid message, and the client is
			// still stopped.
			getLogger().severe("Event Publisher - Exception handling inbound message", new InboundConnectionException(getChannel(), "Invalid Message", ex));
			stopEventClient();
		}
	}

	/**
	 * Performs the error logging (at a warning level) and stops the client.
	 * 
	 * @param ex
	 *            the Throwable that caused the connection loss. Can be null.
	 */
	private void connectionLost(Throwable ex) {
		// The message is built as "Connection <id> lost", then " - " and the exception text when
		// there is one.
		StringBuilder sb = new StringBuilder("Connection ");
		sb.append(getId());
		sb.append(" lost");

		if (ex != null) {
			sb.append(" - ");
			sb.append(ex.getLocalizedMessage());
		}

		getLogger().warning(sb.toString());
		stopEventClient();
	}

	/**
	 * Stop the connection.
	 */
	public synchronized void stopEventClient() {
		// close the connection
		NIOConnectionChannel channel = getChannel();
		// Closing and unregistering run on every call. Only the notifications below are guarded by
		// the connected flag.
		if (channel != null) {
			try {
				channel.close();
			} catch (Exception e) {
				// ignore - we are closing anyway
			}
		}

		// remove from NIO processing
		unregister();

		// only run the close-down notifications once
		if (thisIsConnected) {
			// The flag is cleared first, so a second call, from EOF or an exception, skips the
			// notifications.
			thisIsConnected = false;
			((EventPublisherAcceptor) getAcceptor()).evenConnectionClosed(this);

			// remove ourselves from management
			Management.unregister(this);

			// notify the publisher engine that the connection is closed
			PublisherManager.notifyEventConnectionClosed(this);
		}
	}

	/**
	 * implements the handling of an inbound message from the event publisher.
	 */
	@Override
	public final void handleBufferMessage(ByteBuffer buffer) {
		// Every failure in unpacking or dispatch is caught here and logged as a warning. It does
		// not go to handleException, so the connection stays open.
		try {
			// unpack the buffer as a message from event publisher client.
			MessageImpl msg = MessageFromEventPublisherUnpacker.unpack(buffer, theTopicAliasMap);

			if (getLogger().isFinestLogging()) {
				getLogger().finest("Event Publisher Received : " + msg);
			}

			// see if the message is a topic message
			if (msg.isTopicMessage()) {
				// Messages are dispatched in the order they are read, on the reading thread.
				processPublisherMessage((TopicMessage) msg);
			} else if (msg.isCloseRequest()) {
				stopEventClient();
			} else {
				// This exception lands in the catch below, so an unknown message is logged and
				// then ignored.
				throw new DiffusionException("Unrecognised message " + msg);
			}
		} catch (Throwable ex) {
			getLogger().warning("Event Publisher: " + theId + " Message error ", ex);
		}
	}

	/**
	 * pass a topic message on to the publisher of its topic.
	 * 
	 * @param message
	 *            the topic message
	 */
	private void processPublisherMessage(TopicMessage message) {
		// The counter is incremented even when no publisher owns the topic.
		String topicName = message.getTopicName();

		// count the message
		theTotalNumberOfMessages++;

		// get a reference to the publisher for this event
		Publisher publisher = Publishers.getPublisherForTopic(topicName);

		// check the publisher is still available
		if (publisher != null) {
			// yes then pass the message to the publisher
			PublisherManager.messageFromEventPublisher(this, publisher, message);
		} else {
			// otherwise log the failure (and ignore it)
			getLogger().warning("Event Publisher: Topic " + topicName + " doesn't exist");
		}
	}

	/**
	 * @return the connector name.
	 */
	@Override
	public String getConnectorName() {
		return getAcceptor().getConnector().getConnectorId();
	}

	/**
	 * implements the management interface getter.
	 */
	@Override
	public final String getId() {
		return theId;
	}

	/**
	 * implements the management interface getter.
	 */
	@Override
	public final Long getTotalNumberOfMessages() {
		return theTotalNumberOfMessages;
	}

	/**
	 * implements the management interface getter.
	 */
	@Override
	public final String getUptime() {
		// Uptime is the elapsed milliseconds since the connection started, formatted by Utils.
		return Utils.formatElapsedTime(TimeService.getCurrentTimeMillis() - getStartTimeMillis());
	}

	/**
	 * implements the stopping of the event publisher.
	 */
	@Override
	public final void stopEventPublisherClient() {
		// A failure to send the close request is ignored so that the local stop always happens.
		try {
			// send a 'close' to the remote client
			writeMessage(new CloseRequestMessage());
		} catch (Throwable ignore) {
			// ignoring exception as if we have an error, we close
			// connection anyway.
		}
		stopEventClient();
	}

	/**
	 * @return the debug string for the connection
	 */
	@Override
	public String toString() {
		// Reads as "Event Connection <connectorId>.<id>".
		return "Event Connection " + getConnectorName() + "." + getId();
	}
}
