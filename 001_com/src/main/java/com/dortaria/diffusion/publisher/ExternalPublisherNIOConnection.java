/*
 * Server side of an inbound NIO connection from an external publisher. accept runs the handshake:
 * it validates three data items (name, topics, notifications), configures the ExternalPublisher,
 * registers and starts it, then switches to the processing runner. After that, each received
 * buffer is unpacked and either stops the publisher on a close request or goes to
 * ExternalPublisher.handleMessage. Timeouts, EOF, I/O errors and unhandled errors all end in
 * stopExternalPublisher. That method removes the publisher and tells the acceptor, while
 * publisherRemoved sends a close request and closes the channel.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.ConnectionResponse;
import com.dortaria.diffusion.connection.InboundConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionDetails;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.extpub.MessageFromExternalPublisherUnpacker;
import com.dortaria.diffusion.nio.NIOInboundConnectionImpl;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.ExternalPublisherAcceptor;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ExternalPublisherNIOConnection extends NIOInboundConnectionImpl {
	private ExternalPublisher thePublisher;
	/**
	 * True from a successful handshake until publisherRemoved clears it. It guards handleException
	 * and makes the channel close only once.
	 */
	private boolean thisIsConnected = false;
	/**
	 * Set by stopExternalPublisher, reported by isClosed, and never reset.
	 */
	private boolean theConnectionHasClosed = false;

	public ExternalPublisherNIOConnection(ExternalPublisher publisher, Acceptor acceptor, NIOConnectionChannel channel) throws ConnectionException {
		super(acceptor, channel);
		thePublisher = publisher;
		// Starts in the connect phase; accept switches to the process runner only after success.
		setConnectRunner();
	}
	@Override
	protected boolean isClosed() {
		return theConnectionHasClosed;
	}
	@Override
	public boolean accept() throws ConnectionException {
		NIOConnectionChannel channel = getChannel();
		NIOConnectionDetails details = new NIOConnectionDetails(channel, (byte) 2);
		details.acceptConnection();
		ConnectionResponse response = validateConnection(details);
		if (response.isOK()){
			// Set before any later step can throw, so exceptions from here on reach
			// handleException's connected branch.
			thisIsConnected = true;
			details.writeConnectedResponse();
			// The channel is made non-blocking only after the connected response has been written.
			channel.configureBlocking(false);
			setCapabilities(details.getCapabilities());
			// data items: 0 = publisher name, 1 = topics, 2 = notifications
			ExternalPublisherNotifications notifications = new ExternalPublisherNotifications(details.getDataItem(2));
			// Must come before startPublisher, because the listener callbacks read these flags.
			thePublisher.setNotifications(notifications);
			String name = details.getDataItem(0);
			BasePublisher publisher = thePublisher;
			publisher.setPublisherName(name);
			// The supplied name serves as both the publisher's name and its ID.
			publisher.setPublisherID(name);
			TopicSet topics = new TopicSet(details.getDataItem(1));
			publisher.setInitialTopicSet(topics);
			try {
				PublisherManager.registerPublisher(publisher);
				publisher.startPublisher();
			}
			catch (Throwable ex) {
				// Registration or start failure is wrapped, even though thisIsConnected is already
				// true.
				throw new ConnectionException("Unable to register external publisher " + name, ex);
			}
			if (getLogger().isFineLogging()) {
				getLogger().fine(
					"External publisher " + name + " connection accepted from " + channel.getRemoteAddress() +
					" for topics " + topics + " - notifying " + notifications);
			}
			// Moves the connection from its connect runner to message processing before the
			// acceptor is told the handshake is complete.
			setProcessRunner();
			getAcceptor().connectionComplete(this);
			return true;
		}
		else {
			// The rejection code is written back before throwing, so the peer sees why it was
			// refused.
			details.writeResponse(response.getResponseCode());
			throw new ConnectionException(new InboundConnectionException(channel, response.getMessage()));
		}
	}
	/**
	 * Checks run in order and the first failure is returned. For example, an already registered
	 * name returns 101 before any topic is examined. Code 110 is used only for a topic that
	 * already exists.
	 */
	private ConnectionResponse validateConnection(NIOConnectionDetails details) {
		if (!details.hasDataItem(0)) {
			return new ConnectionResponse((byte) 101, "No Publisher Name");
		}
		String name = details.getDataItem(0);
		if (PublisherManager.publisherExists(name)) {
			return new ConnectionResponse((byte) 101, "Publisher " + name + " already exists");
		}
		if (!details.hasDataItem(1)) {
			return new ConnectionResponse((byte) 101, "No Topics");
		}
		TopicSet topicSet = new TopicSet(details.getDataItem(1));
		for (String topicName : topicSet) {
			// A single topic already in the tree rejects the whole connection.
			if (Publishers.getTopicTree().hasTopic(topicName)) {
				return new ConnectionResponse((byte) 110, "Topic already exists " + topicName);
			}
		}
		if (!details.hasDataItem(2)) {
			return new ConnectionResponse((byte) 101, "No Notifications");
		}
		return new ConnectionResponse();
	}
	@Override
	public void handleBufferMessage(ByteBuffer buffer) throws InboundMessageException {
		MessageImpl message = MessageFromExternalPublisherUnpacker.unpack(buffer);
		// A close request stops the publisher and is not passed on to it.
		if (message.isCloseRequest()) {
			stopExternalPublisher();
		}
		else {
			thePublisher.handleMessage(message);
		}
	}
	@Override
	public void handleConnectionTimeout() {
		stopExternalPublisher();
	}
	/**
	 * Process an end of file condition
	 */
	@Override
	public void handleEOF() {
		// Null tells connectionLost this is EOF, so no reason is appended to the log.
		connectionLost(null);
	}
	/**
	 * Handle an exception condition
	 * 
	 * @param exception
	 *            Throwable representing the exception
	 */
	@Override
	public void handleException(Throwable exception) {
		// Before the handshake succeeds, exceptions are ignored here.
		if (thisIsConnected) {
			if (exception instanceof IOException) {
				connectionLost(exception);
			}
			else if(exception instanceof DiffusionException && ((DiffusionException)exception).isIOError()) {
				connectionLost(exception);
			}
			else {
				getLogger().severe(
					"External Publisher - Error handling inbound message",
					new InboundConnectionException(getChannel(), "Invalid Message", exception));
				stopExternalPublisher();
			}
		}
	}
	/**
	 * Handle a lost connection error
	 * 
	 * @param ex
	 *            Throwable exception (which may be null in which case EOF is assumed)
	 */
	private void connectionLost(Throwable ex) {
		// Builds, for example, "External Publisher Connection P lost - reason", or only "... lost"
		// when ex is null.
		StringBuilder sb = new StringBuilder("External Publisher Connection ");
		sb.append(thePublisher.toString());
		sb.append(" lost");
		if (ex != null) {
			sb.append(" - ");
			sb.append(ex.getLocalizedMessage());
		}
		getLogger().warning(sb.toString());
		stopExternalPublisher();
	}
	public void stopExternalPublisher() {
		// Set first, so isClosed reports true during removal.
		theConnectionHasClosed = true;
		thePublisher.removeExternalPublisher();
		((ExternalPublisherAcceptor) getAcceptor()).publisherConnectionClosed(this);
	}
	void publisherRemoved() {
		if (thisIsConnected) {
			// Cleared first, so a repeated call does nothing. A failed close-request write is
			// ignored so the channel is still closed.
			thisIsConnected = false;
			unregister();
			try {
				writeMessage(new CloseRequestMessage());
			}
			catch(Throwable ignore) {
			}
			getChannel().close();
		}
	}
	@Override
	public String toString() {
		return thePublisher.toString();
	}
}
