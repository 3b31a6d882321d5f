/*
 * Connects a publisher that runs outside the server, over one NIO connection, to the server's
 * publisher framework. Server-side events become notification messages written to that connection:
 * subscriptions, client lifecycle changes, messages from clients and event publishers, and
 * publisher start and stop. The optional client notifications are sent only when the flags
 * received at accept time allow them. Inbound messages come back through handleMessage, which
 * publishes topic messages, routes per-client messages, or adds and removes topics. The connection
 * sets the notifications before it starts the publisher, and the listener callbacks depend on that
 * order.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.message.extpub.ClientClosedNotification;
import com.dortaria.diffusion.message.extpub.ClientConnectedNotification;
import com.dortaria.diffusion.message.extpub.ClientDeltaNormalMessage;
import com.dortaria.diffusion.message.extpub.ClientInvalidSubscriptionNotification;
import com.dortaria.diffusion.message.extpub.ClientQueueThresholdNotification;
import com.dortaria.diffusion.message.extpub.ClientResolvedNotification;
import com.dortaria.diffusion.message.extpub.ClientSubscribedNotification;
import com.dortaria.diffusion.message.extpub.ClientTopicMessageImpl;
import com.dortaria.diffusion.message.extpub.ClientUnsubscribedNotification;
import com.dortaria.diffusion.message.extpub.PublisherStartedNotification;
import com.dortaria.diffusion.message.extpub.PublisherStoppedNotification;
import com.dortaria.diffusion.nio.acceptor.ExternalPublisherAcceptor;

import java.util.logging.Level;

public final class ExternalPublisher extends Publisher implements ClientListener {

	/**
	 * Created in the constructor and kept for the publisher's lifetime; every outbound
	 * notification is written through it.
	 */
	private ExternalPublisherNIOConnection theConnection;
	/**
	 * Stays null until the connection's accept supplies the parsed flags; the gated listener
	 * callbacks read it without a null check.
	 */
	private ExternalPublisherNotifications theNotifications = null;

	public ExternalPublisher(ExternalPublisherAcceptor acceptor, NIOConnectionChannel channel) throws ConnectionException {
		// The connection is given this publisher as a back-reference before it is marked as
		// external.
		theConnection = new ExternalPublisherNIOConnection(this, acceptor, channel);
		((BasePublisher) this).setAsExternal();
	}

	@Override
	PublisherTopicManager createTopicManager() {
		return new ExternalPublisherTopicManager(this);
	}
	public ExternalPublisherNIOConnection getConnection() {
		return theConnection;
	}
	void setNotifications(ExternalPublisherNotifications notifications) {
		theNotifications = notifications;
	}
	@Override
	protected void initialLoad() {
		// Registers this publisher as its own client listener, so the client callbacks below are
		// delivered to it.
		addClientListener(this);
	}
	@Override
	protected void subscription(Client client, Topic topic, boolean loaded) throws APIException {
		if (getLogger().isFineLogging()) {
			getLogger().fine("ExternalPublisher: Subscription for Client " + client);
		}
		// Unlike unsubscription, this notification is not gated by any notification flag.
		theConnection.writeMessage(new ClientSubscribedNotification(client.getClientID(), topic.getName()));
	}
	@Override
	protected void messageFromClient(TopicMessage message, Client client) throws APIException {
		// Pairs the message with the sender's client ID so the external side knows who sent it;
		// the cast requires a TopicMessageImpl.
		theConnection.writeMessage(new ClientDeltaNormalMessage(client.getClientID(), (TopicMessageImpl) message));
	}
	@Override
	protected void messageFromEventPublisher(EventConnection eventConnection, TopicMessage message) throws APIException {
		// Forwarded unchanged, with no client ID attached.
		theConnection.writeMessage(message);
	}
	@Override
	public void clientConnected(Client client) throws APIException {
		if (theNotifications.notifiesClientConnected()) {
			// Collects the names of the topics the client already holds; for example, topics "a/b"
			// and "c" give the set {"a/b", "c"}.
			TopicSet topics = new TopicSet();
			for (Topic topic : client.getTopics()) {
				topics.add(topic.getName());
			}
			theConnection.writeMessage(new ClientConnectedNotification(client.getClientID(), topics));
		}
	}
	@Override
	public void clientResolved(Client client) throws APIException {
		if (theNotifications.notifiesClientResolved()) {
			theConnection.writeMessage(new ClientResolvedNotification(client.getClientID(), client.getWhoIsDetails()));
		}
	}
	@Override
	public void clientQueueThresholdReached(Client client, boolean upper, int threshold) throws APIException {
		if (theNotifications.notifiesClientQueueThresholds()) {
			theConnection.writeMessage(new ClientQueueThresholdNotification(client.getClientID(), upper, threshold));
		}
	}
	@Override
	public void clientClosed(Client client) throws APIException {
		if (theNotifications.notifiesClientClosed()) {
			theConnection.writeMessage(new ClientClosedNotification(client.getClientID()));
		}
	}
	@Override
	public void clientSubscriptionInvalid(Client client, String topicName) throws APIException {
		if (theNotifications.notifiesClientInvalidSubscription()) {
			theConnection.writeMessage(new ClientInvalidSubscriptionNotification(client.getClientID(), topicName));
		}
	}
	@Override
	public void clientPingResponse(ClientConnection client, ClientPingMessage response) throws APIException {
	}
	@Override
	public void consoleLogLevelChange(Level newLevel) throws APIException {
		setLogLevel(newLevel);
	}
	@Override
	protected void unsubscription(Client client, Topic topic) throws APIException {
		if (theNotifications.notifiesClientUnsubscribed()) {
			theConnection.writeMessage(new ClientUnsubscribedNotification(client.getClientID(), topic.getName()));
		}
	}
	@Override
	public void publisherStarted() throws APIException {
		// Start and stop notifications are always sent; no flag gates them.
		theConnection.writeMessage(new PublisherStartedNotification());
	}
	@Override
	public void publisherStopped() throws APIException {
		theConnection.writeMessage(new PublisherStoppedNotification());
	}
	@Override
	public void publisherRemoved() throws APIException {
		// Lets the connection send a close request and close its channel if it is still connected.
		theConnection.publisherRemoved();
	}
	/**
	 * Called by the connection's stopExternalPublisher when the link ends.
	 */
	void removeExternalPublisher() {
		((BasePublisher) this).removePublisher();
	}
	/**
	 * Dispatches in a fixed order: topic message, client topic message, topic add, topic remove.
	 * Any other message type throws. Every failure, including that one, is caught and logged, so
	 * it never propagates back to the connection's buffer handler.
	 */
	void handleMessage(MessageImpl message) {
		LogWriter logger = getLogger();
		if (logger.isFinestLogging()) {
			logger.finest("External Publisher:inbound " + message);
		}
		try {
			if (message.isTopicMessage()) {
				publishMessage((TopicMessage) message);
			}
			else if (message.isClientTopicMessage()) {
				processClientMessage((ClientTopicMessageImpl) message);
			}
			else if (message.isTopicAdd()) {
				addTopics(((TopicControlMessage) message).getTopicSet());
			}
			else if (message.isTopicRemove()) {
				removeTopics(((TopicControlMessage) message).getTopicSet());
			}
			else {
				throw new DiffusionException("Unrecognised message " + message);
			}
		}
		catch (Throwable ex) {
			logger.warning("External Publisher " + getPublisherName() + " Failed To Process Message", ex);
		}
	}
	/**
	 * If ClientManager has no client for the ID, the message is dropped without logging.
	 */
	private void processClientMessage(ClientTopicMessageImpl message) throws APIException {
		Client client = ClientManager.getClient(message.getClientID());
		if (client == null) {
			return;
		}
		String topic = message.getTopicName();
		// Exclusive messages are always wrapped as deltas and go through publishExclusiveMessage.
		// Other messages are sent straight to the client as a topic load or a delta, and only a
		// delta can carry the expedited flag.
		if (message.isExclusive()) {
			publishExclusiveMessage(new DeltaMessage(topic, message), client);
		}
		else {
			TopicMessage topicMessage;
			if (message.isTopicLoad()) {
				topicMessage = new TopicLoadMessage(topic, message);
			}
			else if (message.isDelta()) {
				topicMessage = new DeltaMessage(topic, message);
				if (message.isExpedited()) {
					topicMessage.setExpedited(true);
				}
			}
			else {
				// This exception is caught and logged by handleMessage.
				throw new APIException("Unrecognised message " + message);
			}
			client.send(topicMessage);
		}
	}
}
