/*
 * A client connection that passes almost every ServerConnection call through unchanged to one
 * InternalServerConnection. That object is created once, in the primary constructor, and kept for
 * the wrapper's whole life. The other constructors only turn their arguments into
 * ConnectionDetails and chain into the primary one. As a result, every instance gets the classic
 * capability set, the default outbound queue configuration and no flow control. Service and paged
 * topic handlers are built here around the internal connection, topic-notify handlers come from
 * the implementation itself, and toString combines the delegated name and client ID.
 */
package com.dortaria.diffusion.api.client;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.ServerConnectionState;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicListener;
import com.dortaria.diffusion.api.client.paging.PagedTopicHandler;
import com.dortaria.diffusion.api.client.paging.PagedTopicListener;
import com.dortaria.diffusion.api.client.service.ServiceTopicHandler;
import com.dortaria.diffusion.api.client.service.ServiceTopicListener;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionFactory;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.InternalServerConnection;
import com.dortaria.diffusion.api.internal.client.ExternalClientConnectionImpl;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.data.paged.PagedTopicHandlerImpl;
import com.dortaria.diffusion.data.service.ServiceTopicHandlerImpl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;

/**
 * A client side connection to a Diffusion Server instance.
 */
@Deprecated
public final class ExternalClientConnection implements ServerConnection {
	/**
	 * Final and assigned only in the primary constructor, so every forwarding method below acts on
	 * the same implementation object; setConnectionDetails changes what that object holds but
	 * never replaces it.
	 */
	private final InternalServerConnection theImplementation;

	public ExternalClientConnection(final ServerConnectionListener serverListener,
			final ConnectionDetails details) {
		// The wrapper passes itself as the first argument, so the implementation can refer back to
		// this public object. This field stays null until the constructor call returns, so the
		// implementation must not call back through the wrapper during its own construction. The
		// last three arguments are fixed here, so the choice of constructor never changes
		// capabilities, queueing or flow control.
		theImplementation = new ExternalClientConnectionImpl(
				this, serverListener, details, ConnectionCapabilities.CLASSIC_ALL_CAPABILITIES,
				OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION, FlowControlBuilder.NO_FLOW_CONTROL_BUILDER);
	}

	public ExternalClientConnection() {
		// Supplies neither a listener nor details. The cast is required because a bare null would
		// also match the ServerDetails constructor and the String array form of the URL
		// constructor, making the call ambiguous.
		this(null, (ConnectionDetails) null);
	}

	public ExternalClientConnection(final ServerConnectionListener serverListener, final ServerDetails fromServerDetails) {
		// ConnectionFactory converts the server details before chaining, so the implementation is
		// always built from ConnectionDetails whichever public constructor the caller used.
		this(serverListener, ConnectionFactory.createConnectionDetails(fromServerDetails));
	}

	public ExternalClientConnection(final ServerConnectionListener serverListener, String ... urls) throws APIException {
		// If the URLs cannot be converted, the APIException from ConnectionFactory leaves this
		// constructor before any implementation is created. Calling with no URLs passes an empty
		// array, not null.
		this(serverListener, ConnectionFactory.createConnectionDetails(urls));
	}

	public void setConnectionDetails(final ConnectionDetails connectionDetails) {
		// Replaces the details held by the existing implementation rather than creating a new one,
		// so listeners and other state set earlier stay attached.
		theImplementation.setConnectionDetails(connectionDetails);
	}

	public ConnectionDetails getConnectionDetails() {
		return theImplementation.getConnectionDetails();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerDetails getServerDetails() {
		return theImplementation.getServerDetails();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendCredentials(final Credentials newCredentials) throws APIException {
		theImplementation.sendCredentials(newCredentials);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean close() {
		return theImplementation.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String connect() throws AuthorisationException, APIException {
		return theImplementation.connect();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String connect(final String ... topics) throws AuthorisationException, APIException, TopicInvalidException {
		// The topics reach the implementation as a single array; with no topic arguments it is an
		// empty array rather than null.
		return theImplementation.connect(topics);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String connect(final TopicSet topicSet) throws APIException, AuthorisationException, TopicInvalidException {
		return theImplementation.connect(topicSet);
	}

	public void reconnect() throws APIException {
		theImplementation.reconnect();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClientID() {
		return theImplementation.getClientID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return theImplementation.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerConnectionState getState() {
		return theImplementation.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConnected() {
	    return theImplementation.isConnected();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReconnected() {
	    return theImplementation.isReconnected();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ping() throws APIException {
		theImplementation.ping();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean send(final TopicMessage message) throws APIException {
		return theImplementation.send(message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean acknowledge(final TopicMessage message) throws APIException {
		return theImplementation.acknowledge(message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setListener(final ServerConnectionListener serverListener) {
		theImplementation.setListener(serverListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPingResponseListener(final ServerPingResponseListener pingResponseListener) {
		theImplementation.setPingResponseListener(pingResponseListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAckListener(final ServerAckListener ackListener) {
		theImplementation.setAckListener(ackListener);
	}

	/**
	 * Like reconnect, this is outside the ServerConnection interface and is reachable only through
	 * this class's own type.
	 */
	public void removeAllListeners() {
		theImplementation.removeAllListeners();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getAckTimeout() {
		return theImplementation.getAckTimeout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAckTimeout(final long timeout) {
		theImplementation.setAckTimeout(timeout);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void subscribe(final String ... topics) throws TopicInvalidException, APIException {
		theImplementation.subscribe(topics);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void subscribe(final TopicSet topicSet) throws TopicInvalidException, APIException {
		theImplementation.subscribe(topicSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fetch(final TopicSet topicSet, final String ... headers) throws TopicInvalidException, APIException {
		theImplementation.fetch(topicSet, headers);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fetch(final String topic, final String ... headers) throws TopicInvalidException, APIException {
		theImplementation.fetch(topic, headers);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unsubscribe(final String ... topics) throws TopicInvalidException, APIException {
		theImplementation.unsubscribe(topics);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unsubscribe(final TopicSet topicSet) throws TopicInvalidException, APIException {
		theImplementation.unsubscribe(topicSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicMessage createDeltaMessage(final String topicName) throws MessageException {
		return theImplementation.createDeltaMessage(topicName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicMessage createDeltaMessage(final String topicName, final int initialCapacity) throws MessageException {
		return theImplementation.createDeltaMessage(topicName, initialCapacity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicMessage createLoadMessage(final String topicName) throws MessageException {
		return theImplementation.createLoadMessage(topicName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicMessage createLoadMessage(final String topicName, final int initialCapacity) throws MessageException {
		return theImplementation.createLoadMessage(topicName, initialCapacity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getServerProtocolVersion() {
		return theImplementation.getServerProtocolVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTopicListener(final TopicListener topicListener, final String ... topics) throws APIException {
		theImplementation.addTopicListener(topicListener, topics);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTopicListener(final TopicListener topicListener, final TopicSet topicSet) throws APIException {
		theImplementation.addTopicListener(topicListener, topicSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeTopicListener(final TopicListener topicListener) {
		return theImplementation.removeTopicListener(topicListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MessageSourceType getMessageSourceType() {
		return theImplementation.getMessageSourceType();
	}

	@Override
	public long getLastInteraction() {
		return theImplementation.getLastInteraction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServiceTopicHandler createServiceTopicHandler(final TopicMessage messageToCreateTopic, final ServiceTopicListener servicesTopicListener) throws APIException {
		// The handler receives the internal connection, not this wrapper, so calls it makes go
		// straight to the implementation and do not pass through the forwarding methods above.
		return new ServiceTopicHandlerImpl(theImplementation, messageToCreateTopic, servicesTopicListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PagedTopicHandler createPagedTopicHandler(final TopicMessage messageToCreateTopic, final PagedTopicListener topicListener) throws APIException {
		// Built the same way as the service handler, around the internal connection, with the
		// creation message and listener passed through unchanged.
		return new PagedTopicHandlerImpl(theImplementation, messageToCreateTopic, topicListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage creationMessage, final TopicNotifyTopicHandler.NotificationLevel level, final TopicNotifyTopicListener listener) throws APIException {
		// Unlike service and paged handlers, topic-notify handlers are created by the
		// implementation, so this class only passes the level and listener along.
		return theImplementation.createTopicNotifyTopicHandler(creationMessage, level, listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TopicNotifyTopicHandler createTopicNotifyTopicHandler(final TopicMessage creationMessage, final TopicNotifyTopicListener listener) throws APIException {
		return theImplementation.createTopicNotifyTopicHandler(creationMessage, listener);
		
	}
	
	@Override
	public String toString() {
		// The capacity of 50 is only a starting size; longer names and IDs simply make the builder
		// grow.
		final StringBuilder str = new StringBuilder(50);

		// Name and client ID are read through the public getters, which ask the implementation, so
		// the text reflects the connection at the moment toString is called.
		final String name = getName();
		if (name == null) {
			// A null name becomes "Unknown"; for example, a null name with client ID "abc" gives
			// "Unknown(abc)".
			str.append("Unknown");
		} else {
			str.append(name);
		}
		final String clientID = getClientID();
		// The bracketed ID is added only when present, so name "feed" with a null client ID gives
		// just "feed", and "feed" with ID "7" gives "feed(7)".
		if (clientID != null) {
			str.append('(');
			str.append(clientID);
			str.append(')');
		}

		return str.toString();
	}
}
