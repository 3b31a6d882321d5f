package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.publisher.ClientConnectionValidationPolicy;
import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Subscription;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroups;
import com.dortaria.diffusion.clients.validation.ClientValidationPolicyManager;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;
import com.dortaria.diffusion.multiplexer.ClientMultiplexerManager;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.nio.buffers.PoolThreadBuffers;
import com.dortaria.diffusion.nio.connectors.ClientConnector;
import com.dortaria.diffusion.properties.LogProperties;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.PublisherTopic;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.ClientMessageQueue;
import com.dortaria.diffusion.queues.MessageQueueFactory;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.queues.throttling.ClientBytesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.ClientMessagesPerSecondThrottler;
import com.dortaria.diffusion.queues.throttling.MessageIntervalThrottler;
import com.dortaria.diffusion.queues.throttling.Throttler;
import com.dortaria.diffusion.topic.TopicSelections;
import com.dortaria.diffusion.topic.TopicSelector;
import com.dortaria.diffusion.whois.WhoIsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for a connected client. It owns the message queue, the per-topic subscribers and the topic
 * selections. It moves through the ClientState values from CONNECTING to CLOSED. Subclasses supply
 * the wire protocol: the responses, the sending and the packet overhead.
 */
public abstract class ClientImpl implements Client, WhoIsListener,
		InternalClient {

	private final ClientAcceptor theAcceptor;
	private ClientType theClientType;
	private String theClientID;
	private TopicSet theInitialTopics = null;
	private String theReference = null;
	private ClientMultiplexer theMultiplexer;
	private Map<String, Subscriber> theSubscribers;
	private LogWriter theLogger;
	private long theStartTime;
	private long theLastMessageSentTime = 0;
	private long theLastMessageReceivedTime = 0;
	private String theRemoteAddress;
	private WhoIsDetails theWhoIsDetails = null;
	private ClientMessageQueue theMessageQueue;
	private ClientState theState;
	private Object theAttachment = null;
	private ClientCloseReason theCloseReason;
	/**
	 * Set once the validation policy has given its answer, or once there is no automatic policy to
	 * apply. From then on isConnectionAllowed returns true without asking again.
	 */
	private boolean theConnectionIsValidated = false;
	/**
	 * Records what the client asked for, not what it is subscribed to. Topics created later are
	 * matched against it when subscribe is called with addNew false.
	 */
	private TopicSelections theTopicSelections = new TopicSelections();
	private ConnectionCapabilities theCapabilities = null;
	private Credentials theCredentials = null;
	private PoolThreadBuffers theOutputPoolThreadBuffers;
	protected MessageImpl theMessageBeingSent;
	private int theNumberOfMessagesSent = 0;
	private int theNumberOfMessagesReceived = 0;
	private final boolean thisIsLoggingStatistics;

	protected ClientImpl(ClientAcceptor acceptor) {
		this(acceptor, ClientType.UNSPECIFIED);
	}

	protected ClientImpl(ClientAcceptor acceptor, ClientType clientType) {
		theAcceptor = acceptor;
		theClientType = clientType;
		theState = ClientState.CONNECTING;
		theCloseReason = null;
		theLogger = Logs.createLogger(getClass());
		thisIsLoggingStatistics = LogProperties.isStatisticsEnabled();
		// The map is synchronized because subscribers are added and removed from other threads.
		// Any iteration goes through getSubscriberList, which takes a copy first.
		theSubscribers = Collections
				.synchronizedMap(new HashMap<String, Subscriber>(3));

		theMessageQueue = MessageQueueFactory.createClientMessageQueue(this,
				(ClientConnector) acceptor.getConnector());

		ByteBufferPool outputBufferPool = acceptor.getOutputBufferPool();
		theOutputPoolThreadBuffers = PoolThreadBuffers.getInstance(
				"ClientOutput", outputBufferPool);

		// The largest message the queue accepts is whatever fits in one pooled output buffer after
		// the protocol overhead. For example, a 8192 byte buffer with a 12 byte overhead allows
		// 8180 bytes. getPacketOverhead runs here, before the subclass constructor body, so it
		// must not depend on subclass fields.
		theMessageQueue.setMaximumMessageSize(outputBufferPool.getBufferSize()
				- getPacketOverhead());

		theStartTime = TimeService.getCurrentTimeMillis();
	}

	public final Acceptor getAcceptor() {
		return theAcceptor;
	}

	/**
	 * Set Client type
	 * 
	 * @param clientType
	 *            The Client Type
	 */
	protected final void setClientType(ClientType clientType) {
		theClientType = clientType;
	}

	/**
	 * @see Client#getClientType()
	 */
	@Override
	public final ClientType getClientType() {
		// setClientType may store null, so callers and toString always see a type.
		if (theClientType == null) {
			return ClientType.UNSPECIFIED;
		} else {
			return theClientType;
		}
	}

	/**
	 * Set the remote address
	 * 
	 * @param address
	 *            String
	 */
	protected final void setRemoteAddress(String address) {
		theRemoteAddress = address;
		// The client ID is derived from the address, so getClientID returns null until this has
		// been called.
		theClientID = ClientIDGenerator.generateClientID(address);
	}

	/**
	 * @see Client#getRemoteAddress()
	 */
	@Override
	public final String getRemoteAddress() {
		return theRemoteAddress;
	}

	/**
	 * Set this clients credentials
	 * 
	 * @param credentials
	 *            Credentials
	 */
	protected final void setCredentials(Credentials credentials) {
		theCredentials = credentials;
	}

	/**
	 * @see Client#getCredentials()
	 */
	@Override
	public final Credentials getCredentials() {
		return theCredentials;
	}

	/**
	 * Set this clients capabilities
	 * 
	 * @param capabilities
	 *            ConnectionCapabilities
	 */
	protected final void setCapabilities(ConnectionCapabilities capabilities) {
		theCapabilities = capabilities;
	}

	/**
	 * Get this clients capabilities
	 * 
	 * @return ConnectionCapabilities
	 */
	public final ConnectionCapabilities getCapabilities() {
		return theCapabilities;
	}

	/**
	 * Saves the initial set of topic paths that the client needs to subscribe
	 * to
	 * 
	 * @param topics
	 *            String
	 */
	protected final void setInitialTopics(String topics) {
		theInitialTopics = new TopicSet(topics);
	}

	/**
	 * Accept the connection, subscribing to the initial topics if authorised.
	 * 
	 * @return true if the connection was accepted
	 */
	public final boolean accept() throws ConnectionException {
		// The state stays CONNECTING during prepareAccept and becomes PROCESSING only once it
		// returns.
		theState = ClientState.CONNECTING;
		prepareAccept();
		theState = ClientState.PROCESSING;

		// A rejected client gets the reject response and is never registered with the multiplexer
		// or ClientManager, so it needs no close.
		if (!authoriseConnection()) {
			if (theLogger.isFinestLogging()) {
				theLogger.finest(this + " - connection not authorised");
			}
			writeRejectResponse();
			return false;
		}

		if (theLogger.isFineLogging()) {
			theLogger.fine("Starting " + this);
		}

		// theInitialTopics starts null, so setInitialTopics must have run before accept.
		if (!theInitialTopics.isEmpty()) {
			try {
				clientSubscribe(theInitialTopics);
				if (theLogger.isFinestLogging()) {
					theLogger.finest(this + " subscribed to " + theInitialTopics);
				}
			} catch (Exception ex) {
				// A failure here happens before any registration, so nothing needs undoing. The
				// cause is not carried in the thrown exception.
				throw new ConnectionException("Unable to subscribe to "
						+ "initial topics " + theInitialTopics);
			}
		}
		// Ensure this Client is registered
		ClientMultiplexerManager.registerClient(this);
		// Once the client is registered, any failure closes it with INTERNAL_ERROR. That close
		// also unregisters it from the multiplexer.
		try {
			ClientManager.clientConnected(this);
			writeConnectResponse();
			setInitialState();
			completeAccept();
			// Runs last, so that messages queued while accepting, such as those from the initial
			// subscriptions, get delivered.
			wakeupClientMultiplexer();
			return true;
		} catch (Throwable t) {
			close(ClientCloseReason.INTERNAL_ERROR);
			throw new ConnectionException(t);
		}
	}

	protected abstract void setInitialState();

	/**
	 * Called to prepare for an accept
	 * 
	 * @throws ConnectionException
	 *             If the connection can't be established
	 */
	protected void prepareAccept() throws ConnectionException {
	}

	/**
	 * Handle the authorisation of the connection
	 * 
	 * @return true if the connection is authorised
	 */
	private boolean authoriseConnection() throws ConnectionException {
		// A limit of zero or less means unlimited. The count does not yet include this client,
		// because clientConnected comes later in accept. With a limit of 5 and 5 clients
		// connected, the sixth is rejected.
		int maxClients = Licensor.getNumberOfUsers();
		if (maxClients > 0
				&& ClientManager.getNumberOfClients() >= maxClients) {
			theLogger.warning("User licence limit of " + maxClients
					+ " reached");
			return false;
		}
		if (getClientType() == ClientType.PUBLISHER
				&& !Licensor.isDistributable()) {
			theLogger.warning("Server is not licensed to accept "
					+ "distributed connections");
			return false;
		}

		// Check against connection validation policy
		boolean authorised = isConnectionAllowed(false);

		// Check with the authorisation handler
		if (authorised) {
			authorised = AuthorisationManager.canConnect(this);
			if (!authorised && theLogger.isFinestLogging()) {
				theLogger.finest("Connection of Client " + this
						+ " rejected by authorisation handler");
			}
		}

		return authorised;
	}

	/**
	 * Write a connect response
	 */
	protected abstract void writeConnectResponse() throws ConnectionException;

	/**
	 * Write a reject response
	 */
	protected abstract void writeRejectResponse() throws ConnectionException;

	/**
	 * Complete the accept
	 * 
	 * @throws ConnectionException
	 *             If the accept could not be completed
	 */
	protected abstract void completeAccept() throws ConnectionException;

	/**
	 * Validates a connection against the current connection policy
	 * 
	 * @param includeResolvedPolicy
	 *            true if criteria requiring a resolved client are applied
	 * @return true if the connection is allowed
	 */
	private boolean isConnectionAllowed(boolean includeResolvedPolicy) {
		// Can only be validated once
		if (theConnectionIsValidated) {
			return true;
		}

		ClientConnectionValidationPolicy policy = ClientValidationPolicyManager
				.getConnectionPolicy();
		// With no automatic policy there is nothing to check, so the connection is marked
		// validated and allowed.
		if (policy == null || !policy.isAutomatic()) {
			theConnectionIsValidated = true;
			return true;
		}
		// The policy has criteria that need resolved details. The connection is allowed for now,
		// and the flag stays clear so the call from whoIsReponse still evaluates the policy.
		if (!includeResolvedPolicy && policy.hasResolvedCriteria()) {
			return true;
		}

		// The flag is set before the check, so the policy runs at most once per client. That holds
		// even if it rejects or throws.
		theConnectionIsValidated = true;

		try {
			if (policy.isConnectionValid(this)) {
				return true;
			}
			if (theLogger.isFinestLogging()) {
				theLogger.finest("Connection of Client " + this
						+ " rejected by connection validation policy");
			}
			return false;
		} catch (Throwable ex) {
			getLogger().severe("Failure validating connection", ex);
			return false;
		}

	}

	/**
	 * Sets Client State to Idle
	 */
	public final void changeStateToIdle() {
		// The state is set first and the queue checked after. A message queued before the client
		// was idle would otherwise find no idle client and no wakeup, and would sit undelivered.
		theState = ClientState.IDLE;
		// Check if more messages were added before
		// client could be scheduled in multiplexer
		if (theMessageQueue.hasAvailableMessages()) {
			// Ensure message delivery
			wakeupClientMultiplexer();
		}
	}

	/**
	 * Is state idle
	 * 
	 * @return true if state is Idle
	 */
	public final boolean isIdle() {
		return theState.isIdle();
	}

	/**
	 * Change Client State
	 * 
	 * @param state
	 *            the State to change to
	 */
	public final void changeState(ClientState state) {
		theState = state;
	}

	/**
	 * @See Client#getClientID()
	 */
	@Override
	public final String getClientID() {
		return theClientID;
	}

	/**
	 * @See Client#getReference ()
	 */
	@Override
	public final String getReference() {
		return theReference;
	}

	/**
	 * @See Client#setReference String reference
	 */
	@Override
	public final void setReference(String reference) {
		this.theReference = reference;
	}

	/**
	 * Get the Subscriber for the specified Topic Name
	 * 
	 * @param topicName
	 *            The name of the Topic for which to obtain the Subscriber
	 */
	public final Subscriber getSubscriber(String topicName) {
		return theSubscribers.get(topicName);
	}

	private List<Subscriber> getSubscriberList() {
		if (theSubscribers != null) {
			// The ArrayList constructor copies through the synchronized map's toArray. Callers can
			// then iterate while subscribers close and remove themselves without a
			// ConcurrentModificationException.
			return new ArrayList<Subscriber>(theSubscribers.values());
		} else {
			return Collections.<Subscriber> emptyList();
		}
	}

	/**
	 * @See Client#getTopics()
	 */
	@Override
	public final List<Topic> getTopics() {
		List<Topic> topics = new ArrayList<Topic>();
		for (Subscriber subscriber : getSubscriberList()) {
			topics.add(subscriber.getTopic());
		}
		return topics;
	}

	/**
	 * @See Client#subscribe(Topic topic, boolean addNew)
	 */
	@Override
	public final boolean subscribe(Topic topic, boolean addNew) {
		if (topic != null) {
			// Without addNew, an existing subscription makes this return false without touching
			// the topic.
			if (addNew || !isSubscribed(topic)) {
				return subscribeTopics(Collections.singleton(topic), addNew)
						.size() > 0;
			}
		}
		return false;
	}

	/**
	 * @see Client#subscribe(TopicSet)
	 */
	@Override
	public final List<Topic> subscribe(TopicSet topicSet, boolean addNew) {
		if (topicSet != null) {
			return subscribeTopics(
					Publishers.getTopicTree().getTopics(topicSet), addNew);
		}
		return Collections.<Topic> emptyList();
	}

	/**
	 * Subscribes the client to the supplied TopicSet
	 * 
	 * @param topicSet
	 */
	public final void clientSubscribe(TopicSet topicSet) throws APIException {
		// A null set is ignored. Nothing is recorded in the selections.
		if (topicSet == null) {
			return;
		}

		TopicTree topicTree = Publishers.getTopicTree();
		// Subscriptions must remain as there may be no current Topics
		// but they may be added later
		theTopicSelections.addSubscriptions(topicSet);
		subscribeTopics(topicTree.getTopics(topicSet), true);
		// Check for bad topic names. Does not apply to Regex
		for (String topicName : topicSet) {
			// Only plain names are checked, because a pattern matching nothing is not an error. A
			// missing name is reported but stays in the selections.
			if (TopicSelector.isTopicName(topicName)
					&& !topicTree.hasTopic(topicName)) {
				getLogger().warning(
						this + " Unable to subscribe to Topic " + topicName
								+ " - Topic does not exist");
				ClientManager.invalidSubscription(this, topicName);
			}
		}
	}

	/**
	 * Subscribes to the Topics in the supplied set
	 * 
	 * @param topicSet
	 * @return List<Topic> of Topics that were successfully subscribed
	 */
	private List<Topic> subscribeTopics(Set<Topic> topicSet, boolean addNew) {

		List<Topic> topicsSubscribed = new ArrayList<Topic>();

		if (topicSet == null) {
			return topicsSubscribed;
		}

		for (Topic subscribeTopic : topicSet) {
			// Select topic directly added or selected in set
			if (addNew || selectsTopic(subscribeTopic)) {
				if (subscribeTopic(subscribeTopic)) {
					topicsSubscribed.add(subscribeTopic);
				}
			}
		}

		return topicsSubscribed;
	}

	/**
	 * Subscribe the Client to the supplied Topic
	 * 
	 * @param subscribeTopic
	 * @return true if a new subscription was created
	 */
	private boolean subscribeTopic(Topic subscribeTopic) {

		String topicName = subscribeTopic.getName();
		// Every topic passed in must be a PublisherTopic, or this cast throws ClassCastException.
		PublisherTopic topic = (PublisherTopic) subscribeTopic;
		TopicDataImpl topicData = null;
		Subscriber subscriber = getSubscriber(topicName);

		try {
			if (subscribeTopic.hasData()) {
				topicData = (TopicDataImpl) subscribeTopic.getData();
				try {
					// The data lock is held for the whole subscribe. The finally block releases it
					// on every return path, including the early ones below.
					topicData.lock();
				} catch (TimeoutException ex) {
					theLogger.warning(
							"Unable to subscribe " + this
									+ " to Topic - Timed out attempting "
									+ "to lock data" + subscribeTopic, ex);
					// A lock timeout leaves no subscriber and reports false.
					topicData = null;
					return false;
				}
			}

			// Update existing subscriber
			if (subscriber != null) {
				try {
					subscriber.notifyPublisherOfSubscription();
				} catch (Exception ex) {
					subscriber.closeSubscriber(true);
					theLogger.severe("Error resubscribing " + this
							+ " to Topic " + subscribeTopic, ex);
				}
				return false;
			}

			// Create new subscriber
			boolean created = false;
			try {
				// Check authorisation
				if (AuthorisationManager.canSubscribe(this, subscribeTopic)) {
					subscriber = new Subscriber(this, topic);
					// Validation comes before adding to the topic or the map. A rejected
					// subscriber is therefore never registered anywhere.
					subscriber.validate();
					topic.addSubscriber(subscriber);
					theSubscribers.put(topicName, subscriber);
					subscriber.notifyPublisherOfSubscription();
					created = true;
				} else {
					if (theLogger.isFinestLogging()) {
						theLogger.finest("Subscription of Client " + this
								+ " to Topic " + subscribeTopic
								+ " rejected by authorisation handler");
					}
				}
			} catch (Exception ex) {
				if (subscriber != null) {
					// Any failure after construction closes the partly set up subscriber. The
					// result stays false.
					subscriber.closeSubscriber(false);
				}
				theLogger.severe("Error subscribing " + this + " to Topic "
						+ topic, ex);
			}
			return created;
		} finally {
			if (topicData != null) {
				topicData.unlock();
			}
		}
	}

	/**
	 * @See Client#unsubscribe(Topic topic)
	 */
	@Override
	public final boolean unsubscribe(Topic topic) {
		if (topic == null) {
			return false;
		}
		String topicName = topic.getName();
		Subscriber subscriber = theSubscribers.get(topicName);
		if (subscriber != null) {
			// The subscriber is closed before it is removed from the map.
			subscriber.closeSubscriber(true);
			theSubscribers.remove(topicName);
			if (theLogger.isFineLogging()) {
				theLogger.fine("Client " + getClientID()
						+ " Unsubscribed from topic " + topicName);
			}
			return true;
		} else {
			if (theLogger.isFineLogging()) {
				theLogger.fine("Client " + getClientID()
						+ " unable to unsubscribe from topic " + topicName
						+ " as not subscribed");
			}
			return false;
		}
	}

	/**
	 * @See Client#unsubscribe(TopicSet)
	 */
	@Override
	public final List<Topic> unsubscribe(TopicSet topicSet) {

		List<Topic> topicsUnsubscribed = new ArrayList<Topic>();

		TopicTree topicTree = Publishers.getTopicTree();
		// Leaves theTopicSelections unchanged. Topics that match the set and are added later can
		// still be subscribed through selectsTopic. clientUnsubscribe also records the
		// unsubscription.
		for (Topic topic : topicTree.getTopics(topicSet)) {
			if (unsubscribe(topic)) {
				topicsUnsubscribed.add(topic);
			}
		}

		return topicsUnsubscribed;
	}

	/**
	 * Unsubscribes the client from the supplied TopicSet
	 * 
	 * @param topicSet
	 */
	public final void clientUnsubscribe(TopicSet topicSet) {

		// Remove from selection set in case new Topics are subscribed
		theTopicSelections.addUnsubscriptions(topicSet);

		TopicTree topicTree = Publishers.getTopicTree();
		for (Topic topic : topicTree.getTopics(topicSet)) {
			unsubscribe(topic);
		}
	}

	/**
	 * Remove the named Subscription
	 * 
	 * @param topicName
	 */
	public final void removeSubscription(String topicName) {
		theSubscribers.remove(topicName);
	}

	/**
	 * @See Client#getSubscription(Topic topic)
	 */
	@Override
	public final Subscription getSubscription(Topic topic) {
		if (topic != null) {
			return theSubscribers.get(topic.getName());
		} else {
			return null;
		}
	}

	/**
	 * @See Client#getStartTimeMillis()
	 */
	@Override
	public final long getStartTimeMillis() {
		return theStartTime;
	}

	/**
	 * @See Client#getUptime()
	 */
	@Override
	public final String getUptime() {
		return Utils.formatElapsedTime(getUptimeMillis());
	}

	/**
	 * @See Client#getUptimeMillis()
	 */
	@Override
	public final long getUptimeMillis() {
		// Counts from construction, not from accept. A client built at 10,000 ms and asked at
		// 25,000 ms reports 15,000.
		return TimeService.getCurrentTimeMillis() - getStartTimeMillis();
	}

	/**
	 * This method should be called when a whoIs response is received.
	 * Validation criteria that need the resolved details are applied here.
	 */
	@Override
	public final void whoIsReponse(WhoIsDetails details) {
		// Stored before validation, because isResolved and the resolved policy criteria read these
		// details.
		theWhoIsDetails = details;

		if (isConnectionAllowed(true)) {
			ClientManager.clientResolved(this);
		} else {
			// Connection not valid once all criteria resolved
			abort();
		}

		// Ensure current subscribers comply with policy
		for (Subscriber subscriber : getSubscriberList()) {
			try {
				subscriber.validate();
			} catch (Throwable ex) {
				// A subscriber that fails the policy once the details are known is closed. The
				// other subscribers are kept.
				subscriber.closeSubscriber(true);
			}
		}
	}

	/**
	 * Check whether the Client has been resolved
	 * 
	 * @return true if resolved
	 */
	@Override
	public final boolean isResolved() {
		return theWhoIsDetails != null;
	}

	/**
	 * Get the details of this client from a who-is event
	 * 
	 * @return Who-Is Details
	 */
	@Override
	public final WhoIsDetails getWhoIsDetails() {
		return theWhoIsDetails;
	}

	/**
	 * @See Client#close()
	 */
	@Override
	public final boolean close() {
		return close(ClientCloseReason.CLOSED_BY_PUBLISHER);
	}

	@Override
	public final boolean abort() {
		// Only attempt to close once
		if (isClosingDown()) {
			return false;
		}

		LogWriter logger = getLogger();
		try {
			if (sendMessage(new AbortNotificationMessage())) {
				if (logger.isFinestLogging()) {
					logger.finest("Abort notification sent to " + getClientID());
				}
				wakeupClientMultiplexer();
			} else {
				if (logger.isFinestLogging()) {
					logger.finest("Abort notification not sent");
				}
			}
		} catch (Throwable ex) {
			logger.warning("Unable to send abort notification to client", ex);
		}

		return true;
	}

	/**
	 *Eliminate the client
	 * 
	 * @param reason
	 */
	public boolean close(ClientCloseReason reason) {
		// Only attempt to close once
		if (!isClosingDown()) {
			// CLOSING is set first, so nested calls arriving through closeSubscriber or
			// closeClient return false. The unregister comes next, so the multiplexer stops
			// scheduling this client before its queue is cleared.
			theState = ClientState.CLOSING;
			// Ensure this Client is unregistered from multiplexer
			ClientMultiplexerManager.unregisterClient(this);
			theCloseReason = reason;

			// Ensure that all Subscribers are closed
			for (Subscriber subscriber : getSubscriberList()) {
				if (subscriber != null) {
					subscriber.closeSubscriber(true);
				}
			}
			ClientManager.clientClosed(this);

			if (theLogger.isFinestLogging()) {
				if (reason.isMessageQueueLimitReached()) {
					// Only when finest logging is on. dumpMessages drains the queue with poll, so
					// the clear below then has nothing left. The dump itself is written at fine
					// level.
					dumpMessages();
				}
				theLogger.finest(this + " Closed : " + reason);
			}
			theMessageQueue.clear();
			theSubscribers.clear();

			// CLOSED is set before the acceptor check, so a stopping acceptor sees this client
			// fully closed.
			theState = ClientState.CLOSED;

			// Cleanup acceptor
			ClientAcceptor acceptor = (ClientAcceptor) getAcceptor();
			if (acceptor.isStopping()) {
				acceptor.stopIfPossible();
			}

			return true;
		} else
			return false;
	}

	/**
	 * @See Client#removeFromClientGroups()
	 */
	@Override
	public final void removeFromClientGroups() {
		ClientGroups.removeClientFromGroups(this);
	}

	/**
	 * Get the specific Log writer for this type of Client
	 * 
	 * @return the Log writer
	 */
	public final LogWriter getLogger() {
		return theLogger;
	}

	/**
	 * Get close reason
	 * 
	 * @return ClientCloseReason
	 */
	@Override
	public final ClientCloseReason getCloseReason() {
		return theCloseReason;
	}

	/**
	 * Is client connected and processing messages
	 * 
	 * @return true if processing
	 */
	@Override
	public final boolean isConnected() {
		return theState.isConnected();
	}

	/**
	 * Is the Client closing down
	 * 
	 * @return true if closing down
	 */
	public final boolean isClosingDown() {
		return theState.isCloseDown();
	}

	/**
	 * The queue responsible for holding the Clients messages
	 * 
	 * @return a ClientMessageQueue
	 */
	final ClientMessageQueue getMessageQueue() {
		return theMessageQueue;
	}

	/**
	 * Check whether there are messages in the queue
	 * 
	 * @return true if messages in queue
	 */
	public final boolean hasMessages() {
		return theMessageQueue.hasAvailableMessages();
	}

	/**
	 * Attach an object to this Client
	 * 
	 * @param obj
	 *            The Object to attach
	 * @return The object previously attached
	 */
	@Override
	public final Object attach(Object obj) {
		Object oldAttachment = theAttachment;
		theAttachment = obj;
		return oldAttachment;
	}

	/**
	 * Retrieve the attached object
	 * 
	 * @return The object that is attached to the Client
	 */
	@Override
	public final Object attachment() {
		return theAttachment;
	}

	/**
	 * Set the multiplexer for this Client
	 */
	public final void setClientMultiplexer(ClientMultiplexer multiplexer) {
		theMultiplexer = multiplexer;
	}

	/**
	 * Get the multiplexer for this Client
	 */
	public final ClientMultiplexer getClientMultiplexer() {
		return theMultiplexer;
	}

	/**
	 * Causes the client's multiplexer Thread to wakeup.
	 */
	private void wakeupClientMultiplexer() {
		ClientMultiplexer multiplexer = getClientMultiplexer();
		if (multiplexer != null) {
			multiplexer.wakeup();
		}
	}

	/**
	 * Dump all current messages in the ClientMessageQueue
	 */
	private void dumpMessages() {
		try {
			StringBuilder builder = new StringBuilder();
			Message message;
			// poll removes each message, so the dump empties the queue. Any failure while dumping
			// is ignored, so that close can go on.
			while ((message = theMessageQueue.poll()) != null) {
				builder.append("Message Dump : ");
				builder.append(message.toString());
				builder.append("\r\n");
			}
			if (builder.length() > 0) {
				theLogger.fine(builder.toString());
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * @See Client#ping()
	 */
	@Override
	public final boolean ping() {
		try {
			// The multiplexer is woken only when the ping was actually queued.
			if (sendMessage(new ClientPingMessageImpl())) {
				wakeupClientMultiplexer();
				return true;
			}
			return false;
		} catch (MessageQueueLimitException ex) {
			// A full queue closes the client with its own reason. Any other failure closes it as
			// an internal error.
			close(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
			return false;
		} catch (Throwable ex) {
			close(ClientCloseReason.INTERNAL_ERROR);
			theLogger.warning("Client ping failed", ex);
			return false;
		}
	}

	/**
	 * Send a Message
	 * 
	 * @param msg
	 *            Message
	 * @throws MessageQueueLimitException
	 */
	public abstract boolean sendMessage(Message msg)
			throws MessageQueueLimitException;

	/**
	 * Send a ServerPingResponse
	 * 
	 * @param pingTimestamp
	 *            server timestamp from ping message
	 */
	public final void serverPingResponse(long pingTimestamp) {
		LogWriter logger = getLogger();
		try {
			// The queue size is read before the response is queued, so the response itself is not
			// counted.
			ServerPingMessage response = new ServerPingMessageImpl(
					pingTimestamp, theMessageQueue.size());
			if (sendMessage(response)) {
				if (logger.isFinestLogging()) {
					logger.finest("Ping response to " + getClientID());
				}
				wakeupClientMultiplexer();
			} else if (logger.isFinestLogging()) {
				logger.finest("Ping response not sent");
			}
		} catch (MessageQueueLimitException ex) {
			close(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
		} catch (Throwable ex) {
			close(ClientCloseReason.INTERNAL_ERROR);
			theLogger.warning("Server ping response failed", ex);
		}
	}

	/** 
	 * Called to initiate sending of queued messages unless closing down.
	 * */
	public final void initiateSending() {

		// No sending is started once close has begun.
		if (isClosingDown()) {
			return;
		}

		sendMessages();

	}

	/**
	 * Called to send the queued messages.
	 * 
	 */
	protected abstract void sendMessages();

	/**
	 * @See Client#getCurrentQueueSize();
	 */
	@Override
	public final int getCurrentQueueSize() {
		return theMessageQueue.size();
	}

	/**
	 * @See Client#getLargestQueueSize();
	 */
	@Override
	public final int getLargestQueueSize() {
		return theMessageQueue.getLargestQueueSize();
	}

	/**
	 * @See Client#getMaximumQueueSize();
	 */
	@Override
	public final int getMaximumQueueSize() {
		return theMessageQueue.getMaximumQueueSize();
	}

	/**
	 * @See Client#getLowerQueueNotificationThreshold()
	 */
	@Override
	public final int getLowerQueueNotificationThreshold() {
		return theMessageQueue.getLowerThreshold();
	}

	/**
	 * @See Client#getUpperQueueNotificationThreshold()
	 */
	@Override
	public final int getUpperQueueNotificationThreshold() {
		return theMessageQueue.getUpperThreshold();
	}

	/**
	 * @See Client#setQueueNotificationThresholds(int lower, int upper)
	 */
	@Override
	public final void setQueueNotificationThresholds(int lower, int upper)
			throws MessageException {
		try {
			theMessageQueue.setThresholds(lower, upper);
		} catch (Throwable ex) {
			throw new MessageException("Unable to set thresholds", ex);
		}
	}

	/**
	 * @See Client#getConflationCount(boolean reset)
	 */
	@Override
	public final long getConflationCount(boolean reset) {
		return theMessageQueue.getConflationCount(reset);
	}

	/**
	 * @See Client#isConflating()
	 */
	@Override
	public final boolean isConflating() {
		return theMessageQueue.isConflating();
	}

	/**
	 * @See Client#setConflation(boolean conflate)
	 */
	@Override
	public final void setConflation(boolean conflate) {
		theMessageQueue.setConflation(conflate);
	}

	/**
	 * Return true if the client is subscribed to the supplied Topic
	 * 
	 * @param topic
	 * @return true if subscribed
	 */
	@Override
	public final boolean isSubscribed(Topic topic) {
		return getSubscriber(topic.getName()) != null;
	}

	/**
	 * Return true if the client has selected the Topic
	 * 
	 * @param topic
	 * @return true if selected
	 */
	@Override
	public final boolean selectsTopic(Topic topic) {
		return theTopicSelections.selects(topic);
	}

	/**
	 * @See Client#send(TopicMessage)
	 */
	@Override
	public final boolean send(TopicMessage message) throws APIException {
		if (message.isAckRequired()) {
			// Create ack
			// Get Subscription
			Subscriber subscriber = getSubscriber(message.getTopicName());
			// An ack needs the subscription, so a topic the client is not subscribed to returns
			// false before any ack is created.
			if (subscriber == null) {
				return false;
			}
			// Publisher who created Topic
			Publisher publisher = (Publisher) subscriber.getPublisher();
			long ackTimeout = message.getAckTimeout();
			// A timeout of zero or less falls back to the default of the publisher that owns the
			// topic.
			if (ackTimeout <= 0) {
				ackTimeout = publisher.getAckTimeout();
			}
			// The ack is created before sending and is not removed if sendInternal returns false.
			AckManager.createAck(message.getAckId(), publisher, ackTimeout);
		}

		// Send message to Client
		return sendInternal(message);
	}

	/**
	 * Send the supplied TopicMessage
	 * 
	 * @param message
	 * @return true if the message was sent
	 */
	@Override
	public final boolean sendInternal(TopicMessage message) throws APIException {
		Subscriber subscriber = getSubscriber(message.getTopicName());
		if (subscriber != null) {
			// Check message is encoded
			((TopicMessageImpl) message).encode();
			try {
				if (subscriber.onMessage(message)) {
					if (thisIsLoggingStatistics) {
						((PublisherTopic) subscriber.getTopic())
								.logOutboundMessage(message, 1);
					}
					wakeupClientMultiplexer();
					if (theLogger.isFinestLogging()) {
						theLogger.finest("Sent single message to " + this);
					}
					return true;
				} else {
					return false;
				}

			} catch (MessageQueueLimitException ex) {
				// A full queue closes the client but does not throw. The method falls through and
				// returns false. Any other failure closes the client and throws.
				getLogger().warning(ex.getMessage());
				subscriber.closeClient(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED);
			} catch (Throwable ex) {
				subscriber.closeClient(ClientCloseReason.INTERNAL_ERROR);
				throw new APIException("Error sending to client ", ex);
			}
		}

		return false;
	}

	/**
	 * @See Client#throttle(ClientThrottlerType type, int throttle)
	 */
	@Override
	public final ClientThrottler throttle(ClientThrottlerType type, int throttle) {
		Throttler throttler = null;
		// An unknown or null type creates nothing. It returns null and leaves the current
		// throttler in place.
		if (type == ClientThrottlerType.MESSAGE_INTERVAL) {
			throttler = new MessageIntervalThrottler(theMultiplexer, throttle);
		} else if (type == ClientThrottlerType.MESSAGES_PER_SECOND) {
			throttler = new ClientMessagesPerSecondThrottler(theMultiplexer,
					throttle);
		} else if (type == ClientThrottlerType.BYTES_PER_SECOND) {
			throttler = new ClientBytesPerSecondThrottler(theMultiplexer,
					theMessageQueue, throttle);
		}

		if (throttler != null) {
			theMessageQueue.setThrottler(throttler);
		}

		return throttler;
	}

	/**
	 * @See Client#getThrottler()
	 */
	@Override
	public final ClientThrottler getThrottler() {
		return theMessageQueue.getThrottler();
	}

	/**
	 * @See Client#isThrottled()
	 */
	@Override
	public final boolean isThrottled() {
		return theMessageQueue.isThrottled();
	}

	/**
	 * @See Client#removeThrottler()
	 */
	@Override
	public final boolean removeThrottler() {
		// Returns false when there was no throttler to remove.
		if (isThrottled()) {
			theMessageQueue.setThrottler(null);
			return true;
		}
		return false;
	}

	/**
	 * Get a ByteBuffer for this Thread
	 * 
	 * @return a ByteBuffer
	 */
	public final PoolBuffer getOutputBufferForThread() {
		if (theOutputPoolThreadBuffers != null) {
			// Each thread gets its own buffer from the shared output pool named ClientOutput.
			return theOutputPoolThreadBuffers.get();
		} else {
			return null;
		}
	}

	/**
	 * Get Buffer overhead for message encoding
	 * 
	 * @return overhead in bytes
	 */
	public abstract int getPacketOverhead();

	/**
	 * Handle Exception
	 * 
	 * @param exception
	 */
	public void handleException(Throwable exception) {
		// Ignored once closing, so one failure produces a single close and a single log entry.
		if (!isClosingDown()) {
			if (exception instanceof IOException) {
				close(ClientCloseReason.IO_EXCEPTION);
				getLogger().finest(
						this + " IO Error : "
								+ exception.getLocalizedMessage());
			} else if (exception instanceof DiffusionException
					&& ((DiffusionException) exception).isIOError()) {
				close(ClientCloseReason.IO_EXCEPTION);
				getLogger().finest(
						this
								+ " IO Error : "
								+ ((DiffusionException) exception)
										.getIOException().getLocalizedMessage());
			} else if (!isClosingDown()) {
				// Any other exception is unexpected. It closes the client as INTERNAL_ERROR and is
				// logged as a warning with the stack trace.
				close(ClientCloseReason.INTERNAL_ERROR);
				getLogger().warning(this + " - Unexpected Exception", exception);
			}
		}
	}

	/**
	 * @See Object#toString()
	 */
	@Override
	public final String toString() {
		// Used in most log messages, so it must work at any stage. Before setRemoteAddress the ID
		// and address print as null.
		StringBuilder sb = new StringBuilder(getClientType().toString());
		sb.append(" Client ");
		sb.append(getClientID());
		if (theReference != null) {
			sb.append("[");
			sb.append(theReference);
			sb.append("]");
		}
		sb.append("@");
		sb.append(theRemoteAddress);
		if (theWhoIsDetails != null) {
			sb.append("(");
			sb.append(theWhoIsDetails.toString());
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * @See Client#getNumberOfMessagesSent()
	 */
	@Override
	public final int getNumberOfMessagesSent() {
		return theNumberOfMessagesSent;
	}

	/**
	 * @See Client#getLastMessageSentTimeMillis()
	 */
	@Override
	public final long getLastMessageSentTimeMillis() {
		return theLastMessageSentTime;
	}

	/**
	 * Increments the number of messages sent to the Client
	 */
	void increamentSentMessagesCount() {
		// The count and the time are updated together, so the last sent time matches the latest
		// count. An int count wraps to negative after 2,147,483,647 messages.
		++theNumberOfMessagesSent;
		theLastMessageSentTime = TimeService.getCurrentTimeMillis();
	}

	/**
	 * @See Client#getNumberOfMessagesReceived()
	 */
	@Override
	public final int getNumberOfMessagesReceived() {
		return theNumberOfMessagesReceived;
	}

	/**
	 * @See Client#getLastMessageReceivedTimeMillis()
	 */
	@Override
	public final long getLastMessageReceivedTimeMillis() {
		return theLastMessageReceivedTime;
	}

	/**
	 * Increments the number of messages received from the Client
	 */
	public void increamentReceivedMessagesCount() {
		// Same rule as the sent count: the time is taken at each increment, and the int wraps
		// after 2,147,483,647 messages.
		++theNumberOfMessagesReceived;
		theLastMessageReceivedTime = TimeService.getCurrentTimeMillis();
	}
}
