/*
 * Builds a "Diffusion" topic with child topics for clients, thresholds, pings, logs, web
 * statistics and client-log relaying, and serves introspection data through them. initialLoad
 * creates these topics and the helpers (config resources, data listener, log handler,
 * introspector, helper controller); it must run first because every other method reads the fields
 * it sets. Subscriptions and fetches build load messages on demand, and requests on the root topic
 * are dispatched by their first header. Package-level methods publish deltas to the child topics.
 * The JMX adapter is created only in systemStarted and may stay null, so each JMX branch checks it
 * first.
 */
package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.whois.WhoIsData;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.properties.InternalProperties;
import com.dortaria.diffusion.publishers.diffusion.jmx.JMXAdapter;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages and controls the Diffusion node of the Diffusion topic tree.
 */
public final class DiffusionPublisher extends Publisher {

	private static Logger LOG = LoggerFactory
			.getLogger(DiffusionPublisher.class);

	/**
	 * Compared with topic.getName() in subscription and with the node name in fetchForClient.
	 */
	public static final String ROOT_TOPIC = "Diffusion";
	private Topic theRootTopic;

	// The clientLog topic area is used for relaying messages from one client to
	// another through the server
	private final static String CLIENT_LOG = "ClientLog";
	private Topic theClientLogTopic;

	private final static String CLIENTS_TOPIC = "Clients";
	private Topic theClientsTopic;

	private final static String THRESHOLDS_TOPIC = "Thresholds";
	private Topic theThresholdsTopic;

	private final static String PINGS_TOPIC = "Pings";
	private Topic thePingsTopic;

	private final static String LOGS_TOPIC = "Logs";
	private Topic theLogsTopic;

	// Daily web statistics
	private final static String WEB_STATS_TOPIC = "Webstats";
	private Topic theWebStatsTopic;

	// Actions requested by clients
	private final static String CLIENT_PING = "Ping";
	private final static String SUBSCRIBED_TOPICS = "Topics";
	private final static String CLIENT_DETAILS = "Details";
	public final static String CLIENTLOGS_ACTION = "ClientLogs";

	// Client record actions
	static final String ADD = "+";
	/**
	 * Record action markers; populateClientRecord picks the field layout from them: "-" gives 1
	 * field, "+" gives 10 fields, "=" gives 4 fields.
	 */
	static final String REMOVE = "-";
	static final String UPDATE = "=";

	private DiffusionPublisherData theData;

	private DiffusionPublisherLogHandler theLogHandler;

	private ConfigResourceHandler theResourceHandler;

	private Introspector theIntrospector;

	private HelperController theHelperController;
	private JMXAdapter theJmxAdapter;
	/**
	 * Maximum message size less 100 bytes of headroom. Used as the fragment size for log history
	 * and as the capacity of Details and Topics replies.
	 */
	private int theLargeMessageSize;

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.publisher.Publisher#initialLoad()
	 */
	@Override
	protected void initialLoad() throws APIException {

		theLargeMessageSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
		// Example: a maximum of 1000 gives 900; a maximum of 149 gives 49, which fails the check
		// below and aborts loading.
		theLargeMessageSize -= 100;

		if (theLargeMessageSize < 50) {
			throw new APIException("Maximum message size of "
					+ DiffusionVM.INSTANCE.getMaximumMessageSize()
					+ " is too small to run the Diffusion Publisher");
		}

		// Reuses a root topic that already exists, so the children are added under it rather than
		// under a duplicate.
		theRootTopic = getTopic(ROOT_TOPIC);

		if (theRootTopic == null) {
			theRootTopic = addTopic(ROOT_TOPIC);
		}

		theRootTopic.setReference("Introspect & configure this server");

		// The children must exist before the helpers below, because the log handler takes
		// theLogsTopic and the resource handler hangs its branch off theRootTopic.
		theClientsTopic = addTopic(CLIENTS_TOPIC, theRootTopic);

		theThresholdsTopic = addTopic(THRESHOLDS_TOPIC, theRootTopic);

		thePingsTopic = addTopic(PINGS_TOPIC, theRootTopic);

		theLogsTopic = addTopic(LOGS_TOPIC, theRootTopic);

		theWebStatsTopic = addTopic(WEB_STATS_TOPIC, theRootTopic);

		theClientLogTopic = addTopic(CLIENT_LOG, theRootTopic);

		// Setup the Config resources branch of the topic tree
		theResourceHandler = new ConfigResourceHandler(theRootTopic, this);

		// Initialise the data backbone of the publisher
		Publishers.addEventListener(theData = new DiffusionPublisherData(this));

		// Intercept log messages
		theLogHandler = new DiffusionPublisherLogHandler(theLogsTopic);
		// Registered here and removed again in publisherStopped.
		Logs.addHandler(theLogHandler);

		theIntrospector = new Introspector(this);

		theHelperController = new HelperController(this);

	}

	/**
	 * @return the node representing the root of this publisher part of the
	 *         Diffusion tree.
	 */
	public Topic getRootTopic() {
		return theRootTopic;
	}

	/**
	 * @return the helper controller for this publisher data
	 */
	public HelperController getHelperController() {
		return theHelperController;
	}

	/**
	 * Whenever a load message is built, it is sent straight to the client and super.subscription
	 * is not called. The base class runs only when no message results: a topic that matches no
	 * branch, or the Clients topic when no clients are connected. The JMX branch is the exception
	 * and calls both.
	 */
	@Override
	protected void subscription(Client client, Topic topic, boolean lazy) throws APIException {

		if (topic.getName().equals(ROOT_TOPIC)) {
			TopicMessage m = topic.createLoadMessage();

			populateRootTopicMessage(m);

			client.send(m);

			return;

		} else if (theHelperController.subscription(client, topic)) {
			// Intercepted by the HelperController
			return;
		}

		TopicMessage m = null;

		// createClientsLoadMessage returns null when there are no clients, which routes this case
		// to super.subscription.
		if (theClientsTopic.equals(topic)) {

			m = createClientsLoadMessage();

		} else if (topic.equals(theLogsTopic)
				|| topic.getParent().equals(theLogsTopic)) {

			m = topic.createLoadMessage();

			// The history may be large
			m.setEncoding(Encoding.COMPRESS);

			// Log history can exceed one message, so it is split into fragments of
			// theLargeMessageSize. The lifecycle argument here is 500, whereas fetchForClient
			// passes 1.
			m.setFragmentSize(theLargeMessageSize);

			m.setFragmentedMessageLifecycle(new FragmentedMessageLifecycle(500));

			// History is looked up by the full topic name, so the Logs topic and each of its
			// direct children get separate record sets.
			for (Record e : theLogHandler.getHistoryForTopic(topic.getName())) {
				m.putRecords(e);
			}

		} else if (theWebStatsTopic.equals(topic)) {
			m = createStatsLoadMessage();

		} else if (theJmxAdapter != null && theJmxAdapter.handles(topic)) {

			theJmxAdapter.subscription(client, topic, lazy);

			// This has the effect of subscribing the client to the topic
			super.subscription(client, topic, lazy);

			return;

		} else if (topic.getName().startsWith(
				theResourceHandler.getRootTopic().getName())) {

			// Matches any topic whose name begins with the config root's name, not only its exact
			// descendants.
			m = theResourceHandler.getConfigValue(topic);
			m.setEncoding(Encoding.COMPRESS);
		}

		// Publish
		if (m != null) {
			client.send(m);

		} else {
			super.subscription(client, topic, lazy);
		}
	}

	@Override
	protected void unsubscription(Client client, Topic topic) {

		if (theJmxAdapter != null && theJmxAdapter.handles(topic)) {
			theJmxAdapter.unsubscription(client, topic);
		}
	}

	/**
	 * Root, Clients and Webstats are matched by node name here, whereas subscription compares
	 * topic objects. The Clients fetch returns null when no clients are connected. Unmatched
	 * topics fall back to the topic's stored data, or null if it has none.
	 */
	@Override
	protected TopicMessage fetchForClient(Client client, Topic topic,
			List<String> headers) throws APIException {

		String t = topic.getNodeName();

		if (ROOT_TOPIC.equals(t)) {
			TopicMessage m = topic.createLoadMessage();
			populateRootTopicMessage(m);
			return m;
		}

		if (CLIENTS_TOPIC.equals(t)) {
			// Send out a whole new copy of the data
			return createClientsLoadMessage();
		}

		if (topic.equals(theLogsTopic)
				|| topic.getParent().equals(theLogsTopic)) {
			TopicMessage m = topic.createLoadMessage();
			m.setEncoding(Encoding.COMPRESS);
			m.setFragmentSize(theLargeMessageSize);
			m.setFragmentedMessageLifecycle(new FragmentedMessageLifecycle(1));

			for (Record e : theLogHandler.getHistoryForTopic(topic.getName())) {
				m.putRecords(e);
			}
			return m;
		}

		if (WEB_STATS_TOPIC.equals(t)) {
			// Send out a whole new copy of the data
			return createStatsLoadMessage();
		}

		if (theJmxAdapter != null && theJmxAdapter.handles(topic)) {
			return theJmxAdapter.handleFetch(topic, headers);
		}

		// Return the existing data
		TopicData aTopicData = topic.getData();

		if (aTopicData != null) {
			return aTopicData.getLoadMessage();

		} else {
			return null;
		}
	}

	// Server start time, VM name, release, build date and time zone
	private void populateRootTopicMessage(TopicMessage m)
			throws MessageException {

		// Five fields in fixed order: start time, VM name, release, build date, time zone name.
		// Clients read them by position.
		m.putFields(Utils.formatDateTime(ManagementFactory.getRuntimeMXBean().getStartTime()), // startupTime
				DiffusionVM.INSTANCE.getVMName(), // vmName
				InternalProperties.getReleaseString(), // releaseString
				DiffusionVM.INSTANCE.getBuildDate(), // buildDate
				Calendar.getInstance().getTimeZone().getDisplayName()); // timezone

	}

	/**
	 * Requests on the root topic are dispatched by their first header. Any APIException from a
	 * handler is logged only at trace level and swallowed, so the sender gets no error reply.
	 * Messages under the resource or introspector roots are deliberately ignored here.
	 */
	@Override
	protected void messageFromClient(TopicMessage message, Client client) {
		if (message.isForTopic("Diffusion")) {
			String action = message.getHeader(0);

			if (CLIENT_PING.equals(action)) {
				try {
					handlePing(message);
				} catch (APIException e) {
					if (LOG.isTraceEnabled())
						LOG.trace("Exception handing ping request from '{}'", client, e);

				}
			} else if (SUBSCRIBED_TOPICS.equals(action)) {
				try {
					handleTopics(message, client);
				} catch (APIException e) {
					if (LOG.isTraceEnabled())
						LOG.trace("Exception handing subscribe request from '{}'", client, e);

				}

			} else if (CLIENT_DETAILS.equals(action)) {
				try {
					handleDetails(message, client);
				} catch (APIException e) {
					if (LOG.isTraceEnabled())
						LOG.trace("Exception handing client-details request from '{}'", client, e);

				}

			} else if (action.equals(CLIENTLOGS_ACTION)) {
				try {
					// Forwards a request arriving on the root topic to the destination client
					// through the ClientLog topic.
					relayClientLogRequest(message, client, theClientLogTopic);
					
				} catch (APIException e) {
					if (LOG.isTraceEnabled())
						LOG.trace("Exception handing client-logs request from '{}'", client, e);

				}
			} else {
				if (LOG.isWarnEnabled())
					LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
							String.format("Invalid action '%s'", action));
			}

		} else if (message.getTopicName().startsWith(
				theResourceHandler.getRootTopic().getName())) {
			// Intercepted by the ResourceHandler

		} else if (message.getTopicName().startsWith(
				theIntrospector.getRootTopic().getName())) {
			// Intercepted by the Introspector
		}

		else if (message.isFor(theClientLogTopic.getName())) {
			List<String> headers = message.getHeaders();

			String action = headers.get(0);
			if (action.equals(CLIENTLOGS_ACTION)) {
				try {
					// The reverse direction: a message arriving on ClientLog is relayed back to
					// the destination's root-topic subscription, which carries the reply.
					relayClientLogRequest(message, client,
							theRootTopic);
				} catch (APIException e) {
					if (LOG.isTraceEnabled())
						LOG.trace("Exception relay client-log request from '{}'", client, e);

				}

			} else {
				if (LOG.isWarnEnabled())
					LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
							String.format("Invalid action \"%s\"", action));
			}

		} else {
			if (LOG.isWarnEnabled())
				LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"),
						message, client, "unexpected message");
		}

	}

	/**
	 * The first field names the client to inspect. An unknown ID produces no reply. Only the
	 * requester receives the answer, on the root topic with headers Details and the inspected ID.
	 */
	private void handleDetails(TopicMessage message, Client client)
			throws APIException {
		String clientID = message.nextField();

		Client interestedClient = Publishers.getClient(clientID);

		if (interestedClient != null) {
			// We have the client
			TopicMessage msg = theRootTopic
					.createDeltaMessage(theLargeMessageSize);

			msg.setHeaders(CLIENT_DETAILS, clientID);

			// Nine counters sent as strings in fixed order, from messages received through to the
			// throttled flag.
			msg.putFields("" + interestedClient.getNumberOfMessagesReceived(),
					"" + interestedClient.getNumberOfMessagesSent(),
					"" + interestedClient.getConflationCount(false),
					"" + interestedClient.getCurrentQueueSize(),
					"" + interestedClient.getLargestQueueSize(),
					"" + interestedClient.getMaximumQueueSize(),
					"" + interestedClient.getLowerQueueNotificationThreshold(),
					"" + interestedClient.getUpperQueueNotificationThreshold(),
					"" + interestedClient.isThrottled());

			client.send(msg);
		}

	}

	// Return topic list
	private void handleTopics(TopicMessage message, Client client)
			throws APIException {
		String clientID = message.nextField();

		Client interestedClient = Publishers.getClient(clientID);

		if (interestedClient != null) {
			// We have the client
			TopicMessage msg = theRootTopic
					.createDeltaMessage(theLargeMessageSize);

			msg.setHeaders(SUBSCRIBED_TOPICS, clientID);

			// Replies with every topic the inspected client is subscribed to, headed by Topics and
			// that client's ID.
			msg.putFields(interestedClient.getTopics());

			client.send(msg);
		}
	}

	// Pings the client named in the request
	private void handlePing(TopicMessage request) throws APIException {

		// No reply is sent from here; an unknown ID is ignored.
		String clientID = request.nextField();

		Client client = Publishers.getClient(clientID);

		if (client != null) {
			client.ping();
		}

	}

	// Retrieve all the client connections to this server
	private TopicMessage createClientsLoadMessage() throws APIException {
		List<Client> clients = Publishers.getClients();

		// A null result makes subscription fall back to the base class and makes fetchForClient
		// return null.
		if (clients.size() == 0) {
			// No clients exist
			return null;
		}

		TopicMessage loadMessage = theClientsTopic.createLoadMessage();

		// Uses the Introspector's fragment size rather than theLargeMessageSize.
		loadMessage.setFragmentSize(Introspector.LARGE_MESSAGE_SIZE);
		loadMessage.setFragmentedMessageLifecycle(new FragmentedMessageLifecycle(
				0));

		for (Client client : clients) {
			Record e = new Record();
			// Every current client becomes one record in the 10-field "+" layout.
			populateClientRecord(client, e, ADD);
			loadMessage.putRecords(e);
		}

		loadMessage.setEncoding(Encoding.COMPRESS);

		return loadMessage;
	}

	// Retrieve the web statistics
	private TopicMessage createStatsLoadMessage() throws APIException {
		TopicMessage loadMessage = theWebStatsTopic.createLoadMessage();

		// Get the data
		HashMap<String, DailyWebstatsData> stats = theData.getStats();
		// Order the data
		SortedSet<String> sortedSet = new TreeSet<String>(stats.keySet());

		// Load the data
		for (String dateString : sortedSet) {
			DailyWebstatsData dailyData = stats.get(dateString);

			// Each record carries the date, hit count and total seconds spent, matching the "N"
			// delta layout.
			loadMessage.putRecord(dailyData.getDate(),
					Integer.toString(dailyData.getHitCount()),
					Long.toString(dailyData.getTotalTimeSpentInSeconds()));
		}

		return loadMessage;
	}

	/**
	 * Publishes one client record to all Clients subscribers with the action as the header. Any
	 * exception is logged as a warning, with the stack trace at debug level, and never propagated.
	 */
	void clientDelta(Client oNewClient, String strAction) {
		try {
			TopicMessage msg = theClientsTopic.createDeltaMessage();

			msg.setHeaders(strAction);

			Record e = new Record();
			populateClientRecord(oNewClient, e, strAction);

			msg.putRecords(e);

			publishMessage(msg);

		} catch (Exception e) {

			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils
						.getText("INTROSPECTOR_PUBLISH_MESSAGE_EXCEPTION"),
						theClientsTopic);

				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..", e);
			}
		}

	}

	// Update types: "H" hit count, "T" time spent, "N" new day
	void sendWebStatsDelta(DailyWebstatsData data, String updateType) {

		try {
			TopicMessage msg = theWebStatsTopic.createDeltaMessage();

			msg.setHeaders(updateType);

			Record e = new Record();

			// "H" and "T" each carry one updated value. "N" carries a full day record. Any other
			// type publishes an empty record.
			if (updateType.equals("H")) {
				e.addFields(Integer.toString(data.getHitCount()));

			}

			else if (updateType.equals("T")) {
				e.addFields(Long.toString(data.getTotalTimeSpentInSeconds()));

			} else if (updateType.equals("N")) {
				e.addFields(data.getDate(),
						Integer.toString(data.getHitCount()),
						Long.toString(data.getTotalTimeSpentInSeconds()));

			}

			msg.putRecords(e);

			publishMessage(msg);

		} catch (Exception e) {

			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils
						.getText("INTROSPECTOR_PUBLISH_MESSAGE_EXCEPTION"),
						theWebStatsTopic);
				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..", e);
			}
		}

	}

	/**
	 * Example: action "-" for client C1 yields just [C1]. "=" yields [C1, country, flag,
	 * countryCode], and "+" prepends connection details to the same three values.
	 */
	private void populateClientRecord(Client client, Record e, String action)
			throws APIException {
		String id = client.getClientID();

		if (REMOVE.equals(action)) {
			e.addFields(id); // 0
			return;
		}

		// Defaults for an unresolved client: "??" as country code, an empty flag, and the remote
		// address in place of a country name.
		String countryCode = "??";
		String flag = "";
		String country = client.getRemoteAddress();

		if (client.isResolved()) {

			WhoIsDetails whoisDetails = client.getWhoIsDetails();

			// A loopback connection is marked "**"/"loopback" and skips the whois lookup.
			if (whoisDetails.isLoopback()) {
				countryCode = "**";
				flag = "loopback";

			} else {
				country = whoisDetails.getResolvedName();

				WhoIsData data = whoisDetails.getWhoIsData();

				if (data != null) {
					// Only the first "descr" value is used, and only if one exists.
					List<String> values = data.getValues("descr");
					if (!values.isEmpty()) {
						flag = values.get(0);
					}
				}

				countryCode = whoisDetails.getLocale().getCountry();
			}
		}

		if (ADD.equals(action)) {
			e.addFields(id, // 0
					client.getReference(), // 1
					client.getRemoteAddress(), // 2
					client.getConnectionType().toString(),// 3
					Publishers.getServerName(),// 4
					Utils.formatDateTime(client.getStartTimeMillis()), // 5
					Long.toString(client.getStartTimeMillis()), // 6
					country, // 7
					flag, // 8
					countryCode); // 9

		} else if (UPDATE.equals(action)) {

			e.addFields(id, // 0
					country, // 1
					flag, // 2
					countryCode); // 3

		}

	}

	/**
	 * The header encodes the direction: ">" for the upper threshold, "<" for the lower. The fields
	 * are the client ID and the limit.
	 */
	void thresholdReached(Client oClient, boolean upper, int limit) {
		try {
			TopicMessage msg = theThresholdsTopic
					.createDeltaMessage(40);

			if (upper)
				msg.setHeaders(">");
			else
				msg.setHeaders("<");

			msg.putFields(oClient.getClientID(), Integer.toString(limit));

			publishMessage(msg);
		} catch (Exception e) {

			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils
						.getText("INTROSPECTOR_PUBLISH_MESSAGE_EXCEPTION"),
						theThresholdsTopic);

				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..", e);
			}
		}

	}

	//
	// Publishes the ping time of a client
	//
	void pingResponse(String strClientID, long x) {
		try {
			// Publishes the client ID and the supplied value as a delta on the Pings topic.
			thePingsTopic.publishDeltaMessage(strClientID, Long.toString(x));
		} catch (Exception e) {

			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils
						.getText("INTROSPECTOR_PUBLISH_MESSAGE_EXCEPTION"),
						thePingsTopic);

				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..", e);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dortaria.diffusion.api.publisher.Publisher#publisherStopped()
	 */
	@Override
	protected void publisherStopped() throws APIException {

		// Remove the log handler for this publisher
		Logs.removeHandler(theLogHandler);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dortaria.diffusion.api.publisher.Publisher#publisherRemoved()
	 */
	@Override
	protected void publisherRemoved() throws APIException {

		// Undoes what initialLoad set up: the introspector, the config resources and the data
		// listener.
		theIntrospector.publisherRemoved();
		theResourceHandler.publisherRemoved();
		Publishers.removeEventListener(theData);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.diffusion.api.publisher.Publisher#isStoppable()
	 */
	@Override
	protected boolean isStoppable() {
		// We can be stopped
		return true;
	}

	/**
	 * Rewrites the headers from [action, destination, rest...] to [action, sender, rest...] so the
	 * receiver knows where to reply. Example: C1 sends [ClientLogs, C2, x], and C2 receives
	 * [ClientLogs, C1, x] with C1's body. Fewer than two headers throws. An unknown or
	 * unsubscribed destination drops the message silently, apart from debug logging.
	 */
	private void relayClientLogRequest(TopicMessage message, Client sourceClient, Topic destTopic)
			throws APIException {

		List<String> headers = message.getHeaders();
		if (headers.size() < 2) {
			throw new APIException("Client-logs request has no destination client");
		}
		String action = headers.get(0);

		String destinationAddress = headers.get(1);

		String returnAddress = sourceClient.getClientID();

		Client destinationClient = Publishers.getClient(destinationAddress);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Relaying message from '{}' to '{}' on {}: {}", sourceClient.getClientID(),
					destinationAddress, destTopic.getName(), message);
		}

		if (destinationClient == null) {
			if (LOG.isDebugEnabled())
				LOG.debug(I18nUtils.getText("Destination client '{}' is unknown"), destinationAddress);

			return;
		}
		if (!destinationClient.isSubscribed(destTopic)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Client {} is not subscribed to {}", destinationAddress, destTopic.getName());

			return;
		}

		// Construct new headers (.. action clientID rest-of-message ..)
		Vector<String> reqHeaders = new Vector<String>(
				Arrays.asList(action, returnAddress));
		reqHeaders.addAll(headers.subList(2, headers.size()));

		// Capacity is sized from the incoming message, and the original body is copied unchanged
		// under the new headers.
		TopicMessage clientReq = destTopic.createDeltaMessage(message.length());

		clientReq.setHeaders(reqHeaders);
		clientReq.put(message);

		destinationClient.send(clientReq);
	}

	@Override
	protected void systemStarted() {

		// If adapter construction fails, only a warning is logged and theJmxAdapter stays null, so
		// every JMX branch in subscription, unsubscription and fetchForClient is skipped.
		if (isStarted()) {
			try {

				theJmxAdapter = new JMXAdapter(theRootTopic, this);
			} catch (Exception e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(I18nUtils.getText("PUBLISHER_JMX_ADPTER_FAILED"),
							e.getMessage()); 
					if (LOG.isDebugEnabled())
						LOG.debug("Exception stacktrace follows ..", e);
				}

			}
		}
	}

}
