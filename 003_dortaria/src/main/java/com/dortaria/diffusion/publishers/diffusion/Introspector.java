package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.pb.PBTopicData;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class processes Introspection messages from the Diffusion Introspector client.
 * 
 * It exposes a "Topics" topic under the publisher's root topic, through which clients
 * introspect the topic tree via 'Views'.
 * 
 * Commands include:
 *	"OV" = create(open) a view
 *	"AV" = Add to View
 *	"RV" = remove from View
 *	"CV" = close a view
 *	"QV" = query views (report on current view state)
 * 
 */
public class Introspector implements TopicListener, TopicTreeListener, TopicLoader {

	private static Logger LOG = LoggerFactory.getLogger(Introspector.class);

	// The following constants define the command strings used by the administration console,
	// for communicating about topics.  Be careful when changing these strings !
	/** Command supplied to create and open a new view */
	static final String OPEN_VIEW = "OV";
	/** Command supplied to add a filter to a view */
	static final String ADD_TO_VIEW = "AV";
	/** Command supplied to remove a filter from a view */
	static final String REMOVE_FROM_VIEW = "RV";
	/** Command supplied to close a view */
	static final String CLOSE_VIEW = "CV";
	/** Command supplied to query the current views */
	static final String QUERY_VIEWS = "QV";
	/** Command used supplied to get a topics meta data (ie header with topic type) */
	static final String GET_TOPIC_METADATA = "GM";
	/** Command supplied to get a topics details (name, reference, last update, introspection mask) */
	static final String GET_TOPIC_DETAILS = "GD";
	/** Command supplied to get a count of topics matching a topic pattern */
	static final String GET_TOPIC_COUNT = "GC";
	/** Command supplied to delete a topics matching a topic pattern */
	static final String DELETE_TOPICS = "DT"; // delete topic(s)
	/** Command supplied to update a topic with passed in data */
	static final String UPDATE_TOPIC = "UT";
	
	/** Notification/response header to indicate a topic has been added */
	static final String TOPIC_ADDED = "A";
	/** Notification/response header to indicate a topic's data has been updated */
	static final String TOPIC_UPDATED = "U";
	/** Notification/response header to indicate a topic has been removed */
	static final String TOPIC_REMOVED = "R";
	
	/**
	 * Request/response header for authentication of the user.
	 */
	final static String CLIENT_AUTH = "AU";
	
	private final static String TOPICS_TOPIC = "Topics";
	private final static String AUTH_FAIL = "Fail";
	private final static String AUTH_OK = "Ok";

	/** The number of bytes we wish to keep spare below the max message size */
	final static int FUDGE = 80;
	
	/** Number of bytes in a "K" (used for determining message size) */
	final private static int K = 1024;
	/** size of "large" messages (used for topic meta data responses) */
	final public static int LARGE_MESSAGE_SIZE = Math.min( 
			DiffusionVM.INSTANCE.getMaximumMessageSize() - FUDGE, 16*K); 
	/** size of "small" messages */
	final public static int SMALL_MESSAGE_SIZE = Math.min( 
			DiffusionVM.INSTANCE.getMaximumMessageSize() - FUDGE, 2*K); 
	
	private Topic theTopic;
	private Map<String,IntrospectorClient> theClients;
	private InstrospectorClientListener theClientListener;
	
	public Introspector(DiffusionPublisher publisher) throws APIException {
		if (LARGE_MESSAGE_SIZE < 0)
			throw new RuntimeException(String.format("Maximum message size must > %d bytes for this publisher", 
					FUDGE));
		
		theClients = new HashMap<String, IntrospectorClient>();
		Topic rootTopic = publisher.getRootTopic();
		theTopic = rootTopic.getTopic(TOPICS_TOPIC);
		if(theTopic==null) {
			theTopic = rootTopic.addTopic(TOPICS_TOPIC);
		}
		publisher.addTopicListener(this, MessageSourceType.TOPIC_CLIENT, theTopic.getName());
		publisher.addTopicLoader(this, theTopic.getName());
		Publishers.getTopicTree().addTopicTreeListener(this);
		theClientListener = new InstrospectorClientListener();
		Publishers.addEventListener(theClientListener);
	}
	
	@Override
	public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException {
		Client client = (Client)source;
		IntrospectorClient iClient = theClients.get(client.getClientID());
		if (null == iClient) {
			if (LOG.isDebugEnabled())
				LOG.debug("Received message '{}' from unknown client '{}'", message, client);
			return true;
		}
		String type = message.getHeader(0);
		if( !iClient.isAuthenticated()) {
			if( CLIENT_AUTH.equals(type)) {
				attemptAuthentication(client, message);
			}
			else {
				if(LOG.isWarnEnabled())
					LOG.warn(I18nUtils.getText("INTROSPECTOR_CLIENT_MUST_AUTHENTICATE"), client);
				client.abort();
			}
			return true;
		}
		
		if (OPEN_VIEW.equals(type)) {
			openView(iClient, message);
		}
		else if (ADD_TO_VIEW.equals(type)) {
			addToView(iClient, message);
		}
		else if (REMOVE_FROM_VIEW.equals(type)) {
			removeFromView(iClient, message);
		}
		else if (GET_TOPIC_METADATA.equals(type)) {
			getTopicMetadata(client, message);
		}
		else if (GET_TOPIC_DETAILS.equals(type)) {
			getTopicDetails(client, message);
		}
		else if (GET_TOPIC_COUNT.equals(type)) {
			getTopicCount(client, message);
		}
		else if(DELETE_TOPICS.equals(type)) {
			deleteTopics(client, message);
		}
		else if(UPDATE_TOPIC.equals(type)) {
			updateTopic(client, message);
		}
		else if (CLOSE_VIEW.equals(type)) {
			closeView(iClient, message);
		}
		else if (QUERY_VIEWS.equals(type)) {
			queryViews(iClient, message);
		}
		else {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
						String.format("Invalid command \"%s\"", type));
			}	
		}
		return true;
	}
	
	private void attemptAuthentication(Client client, TopicMessage request) throws APIException {

		if( !Licensor.validateUserLimit("Introspector", theClients.size())) {
			String responseStr = String.format("Limit of %d Introspector clients exceeded", theClients.size());
			TopicMessage response = theTopic.createDeltaMessage(FUDGE);
			response.setHeaders(CLIENT_AUTH, AUTH_FAIL);
			response.put(responseStr);
			client.send(response);
			if(LOG.isWarnEnabled())
				LOG.warn(I18nUtils.getText("INTROSPECTOR_REFUSING_CLIENT"), client, responseStr);
			return;
		}
		
		IntrospectorClient iClient = theClients.get(client.getClientID());
		if( iClient==null) 
			throw new APIException("Cannot find client with id "+client.getClientID());
		
		if( iClient.attemptAuthentication(request)) {
			String responseStr = String.format(
					"Authenticated. Introspector clients connected=%d/%d",
					theClients.size(), Licensor.getProduct("Introspector").getHardUserCount());
			iClient.setAuthenticated(true);
			TopicMessage response = theTopic.createDeltaMessage();
			response.setHeaders(CLIENT_AUTH, AUTH_OK);
			response.put(responseStr);
			client.send(response);
			if(LOG.isDebugEnabled())
				LOG.info(I18nUtils.getText("INTROSPECTOR_REFUSING_CLIENT"), client, responseStr);
			}
		else {
			iClient.setAuthenticated(false);
			String responseStr = "Your Introspector client is not licensed for this server";
			TopicMessage response = theTopic.createDeltaMessage();
			response.setHeaders(CLIENT_AUTH, AUTH_FAIL);
			response.put(responseStr);
			client.send(response);
			if(LOG.isWarnEnabled())
				LOG.warn(I18nUtils.getText("INTROSPECTOR_REFUSING_CLIENT"), client, responseStr);
		}
	}
	
	/**
	 * Create a view in this publisher.
	 * @param client
	 * @param message
	 */
	private void openView(IntrospectorClient client, TopicMessage message) {
		String viewName = message.getHeader(1);
		String pattern = message.getHeader(2);
		try {
			client.openView(viewName, pattern);
		}
		catch (Throwable t) {
			if (LOG.isWarnEnabled())
				LOG.warn("Exception adding view '{}' for client '{}'",viewName,client,t);
		}
	}
	
	private void addToView(IntrospectorClient client, TopicMessage message) {
		String viewName = message.getHeader(1);
		String pattern = message.getHeader(2);
		try {
			client.addToView(viewName, pattern);
		}
		catch (Throwable t) {
			if (LOG.isWarnEnabled())
				LOG.warn("Exception adding to view '{}' for client '{}'",viewName,client,t);
		}
	}
	
	private void removeFromView(IntrospectorClient client, TopicMessage message) {
		String viewName = message.getHeader(1);
		String pattern = message.getHeader(2);
		try {
			client.removeFromView(viewName, pattern);
		}
		catch (Throwable t) {
			if (LOG.isWarnEnabled())
				LOG.warn("Exception removing from view '{}' client '{}'",viewName,client,t);
		}
	}
	
	private void getTopicMetadata(Client client, TopicMessage message) {
		String topicName = message.getHeader(1);
		Topic topic = Publishers.getTopicTree().getTopic(topicName);
		if (topic==null) {
			if (LOG.isDebugEnabled())
				LOG.debug("Topic '{}' not found for metadata request", topicName);
			return;
		}
		try {
			TopicDataType dataType=null;
			String dataTypeCode = TopicDataType.NONE.getTypeCode();
			TopicData data = null;
			TopicMessage result = theTopic.createDeltaMessage(LARGE_MESSAGE_SIZE);
			if (topic.hasData()) {
				data = topic.getData();
				dataType = data.getType();
				dataTypeCode = dataType.getTypeCode();
			}
			result.setHeaders(GET_TOPIC_METADATA, dataTypeCode);
			if (data!=null) {
				if (dataType == TopicDataType.SINGLE_VALUE)
					result.putObject(((SingleValueTopicData)data).getMetadata());
				else if (dataType == TopicDataType.RECORD) 
					result.putObject(((RecordTopicData)data).getMetadata());
				else if (dataType == TopicDataType.PROTOCOL_BUFFER) {
					PBTopicData pbData = (PBTopicData)data;
					result.putFields(pbData.getProtoClassName(), pbData.getMessageName());
				}
			}
			client.send(result);
		}
		catch (Exception ex) {
			if (LOG.isDebugEnabled())
				LOG.debug("Exception getting TopicData for Topic '{}'", topicName, ex);
		}
	}
	
	/**
	 * Handle request from client for details of topics matching the passed in topic selector pattern
	 * This returns an array of records to the client:
	 *   "GD", "['selector']", <Record1>, <Record2>, <Record n>
	 * where the N records are of the format:
	 *   "'topicName'", "'topicReference'", "'lastUpdatedTime'", "'introspectionMask'" 
	 *   
	 * The message is split into >1 messages if need be.
	 * @param client
	 * @param message
	 */
	private void getTopicDetails(Client client, TopicMessage message) {
		String topicPatternString = message.getHeader(1);
		if (topicPatternString==null)
			return;
		
		// try and parse the topic pattern and get a set of topic matches.
		Set<Topic>topics;
		try {
			TopicSelector selector = TopicSelector.parse(topicPatternString);
			topics = Publishers.getTopicTree().getTopics(selector);
		}
		catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
						String.format("Invalid topic pattern \"%s\"", topicPatternString));
				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..",ex);	
			}
			topics = Collections.emptySet();
		}
		
		try {
			// create a message and add a record for each topic we wish to describe to the client
			// however, if the next record does not fit, send that and create a new one.
			TopicMessage detailsMessage = createTopicDetailsMessage(topicPatternString);
			for (Topic topic : topics) {
				Record record = createTopicDetailsRecord(topic);
				if (detailsMessage.remaining() <= record.sizeInBytes()) {
					// send this message and start again
					client.send(detailsMessage);
					detailsMessage = createTopicDetailsMessage(topicPatternString);
				}
				detailsMessage.putRecords(record);
			}
			// send any remaining records as a single message if they exist.
			if (detailsMessage.length()>0) {
				client.send(detailsMessage);
			}
		}
		catch(Exception ex) {
			if (LOG.isDebugEnabled())
				LOG.debug("Exception sending response to 'client {}' for get-topic-details request", client);
		}
	}
	
	private TopicMessage createTopicDetailsMessage(String pattern) throws APIException {
		TopicMessage message = theTopic.createDeltaMessage();
		message.setHeaders(GET_TOPIC_DETAILS, pattern);
		message.setEncoding(Encoding.COMPRESS);
		return message;
	}
	
	private Record createTopicDetailsRecord(Topic topic) {
		String reference = topic.getReference();
		if (reference==null) 
			reference = "";
		String lastUpdated ;
		if (topic.hasData())
			lastUpdated = Long.toString(topic.getPublishingData().getLastUpdateTimeMillis());
		else 
			lastUpdated = "";
		
		return new Record(topic.getName(), reference, lastUpdated, Byte.toString(topic.getIntrospectionMask()));
	}
			
	/**
	 * Returns a count of topics matching a set of topic match strings
	 * "GC", ["topic selector"]
	 * @param client
	 * @param message
	 */
	private void getTopicCount(Client client, TopicMessage message) {
		String selectorPattern = message.getHeader(1);
		if (selectorPattern==null) 
			return;
		Set<Topic>topics;
		try {
			TopicSelector selector = TopicSelector.parse(selectorPattern);
			topics = Publishers.getTopicTree().getTopics(selector);
		}
		catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
						String.format("getTopicCount selector invalid \"%s\"", selectorPattern));	
			}
			topics = Collections.emptySet();
		}
		try {
			TopicMessage result = theTopic.createDeltaMessage();
			result.setHeaders(GET_TOPIC_COUNT, selectorPattern, 
					Integer.toString(topics.size()));
			client.send(result);
		}
		catch (Exception ex) {
			if (LOG.isDebugEnabled())
				LOG.debug("Exception getting topic coun for client '{}' with selector '{}'",
						client,selectorPattern,ex);
		}
	}
	
	/**
	 * delete topics from the topic tree - these topics must have an introspector mask
	 * which permits removal.
	 * @param client
	 * @param message
	 */
	private void deleteTopics(Client client, TopicMessage message) {
		String selectorPattern = message.getHeader(1);
		if (selectorPattern==null)
			return;
		Set<Topic> topics;
		try {
			TopicSelector selector = TopicSelector.parse(selectorPattern);
			topics = Publishers.getTopicTree().getTopics(selector);
		}
		catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(I18nUtils.getText("INTROSPECTOR_INVALID_REQUEST"), message, client,
						String.format("invalid selector '%s'",selectorPattern));	
				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..",ex);	
			}
			return;
		}
		for (Topic topic : topics) {
			// bit 2 of the introspection mask permits removal
			if ((topic.getIntrospectionMask() & 2) == 0) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(I18nUtils.getText("INTROSPECTOR_TOPIC_NOT_REMOVABLE"), 
							topic, client);
				}
			}
			else {
				try {
					if (topic.remove()) {
						if (LOG.isWarnEnabled()) {
							LOG.warn(I18nUtils.getText("INTROSPECTOR_TOPIC_REMOVED"), topic, client);
						}
					}
				}
				catch (Exception ex) {
					if (LOG.isWarnEnabled()) {
						LOG.warn(I18nUtils.getText("INTROSPECTOR_TOPIC_NOT_REMOVED"), topic, client, 
								ex.getMessage());	
						if (LOG.isDebugEnabled())
							LOG.debug("Exception stacktrace follows ..",ex);	
					}
				}
			}
		}
	}
	
	/**
	 * Update the associated topic with the contents of the topic message received ..
	 * @param client
	 * @param message
	 */
	private void updateTopic(Client client, TopicMessage message) {
		String topicName = message.getHeader(1);
		Topic topic = Publishers.getTopicTree().getTopic(topicName);
		if (topic == null) {
			if (LOG.isWarnEnabled())
				LOG.warn("Unable to update topic '{}' for client '{}': Topic does not exist",
						topicName,client);
			return;
		}
		
		PublishingTopicData data = topic.getPublishingData();
		if (data==null) {
			if (LOG.isWarnEnabled())
				LOG.warn("Unable to update topic '{}' for client '{}': Topic has no TopicData.",
					topic,client);
			return;
		}
		
		// bit 1 of the introspection mask permits update
		if ((topic.getIntrospectionMask() & 1) == 0) {
			if (LOG.isWarnEnabled())
				LOG.warn("Unable to update topic '{}' for client '{}': Topic does not permit update by Instrospector.",
					topic,client);
			return;
		}
		
		try {
			data.updateAndPublish(message);
		}
		catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Unable to update topic '{}' for client '{}': {}.", 
						topic,client, ex.getMessage());
				if (LOG.isDebugEnabled())
					LOG.debug("Exception stacktrace follows ..",ex);
			}
		}	
	}
	private void closeView(IntrospectorClient client, TopicMessage message) {
		String viewName = message.getHeader(1);
		client.closeView(viewName);
	}
	
	private void queryViews(IntrospectorClient client, TopicMessage message) throws APIException {
		client.queryViews();
	}
	
	private List<IntrospectorClient> getIntrospectorClients() {
		return new ArrayList<IntrospectorClient>(theClients.values());
	}
	
	/**
	 * Stop listening to the topic tree and remove the introspection topic
	 * 
	 */
	void publisherRemoved() throws APIException {
		Publishers.getTopicTree().removeTopicTreeListener(this);
		if (theClientListener != null) {
			Publishers.removeEventListener(theClientListener);
			theClientListener = null;
		}
		if (theTopic != null) {
			theTopic.remove();
			theTopic = null;
		}
	}
	
	// --------------------------------------------------------------------------------
	// wiring in order to get topic list notifications and publish changes to clients
	// --------------------------------------------------------------------------------
	@Override
	public void topicAdded(Topic topic) {
		for (IntrospectorClient client : getIntrospectorClients()) {
			try {
				client.topicAdded(topic);
			}
			catch (Exception ex) {
				// this exception is caught here because if any client fails to update, 
				// the entire loop should not be avoided.
				if (LOG.isDebugEnabled())
					LOG.debug("Topic-added notification failed for topic '{}' client '{}",topic,client,ex);
			}
		}
	}
	
	@Override
	public void topicReferenceChanged(Topic topic) {
		for (IntrospectorClient client : getIntrospectorClients()) {
			try {
				client.topicUpdate(topic);
			}
			catch (Exception ex) {
				// this exception is caught here because if any client fails to update, 
				// the entire loop should not be avoided.
				if (LOG.isDebugEnabled())
					LOG.debug("Topic-updated notification failed for topic '{}' client '{}",topic,client,ex);
			}
		}
	}
	
	@Override
	public void topicRemoved(String topicName) {
		for (IntrospectorClient client : getIntrospectorClients()) {
			try {
				client.topicRemoved(topicName);
			}
			catch (Exception ex) {
				// this exception is caught here because if any client fails to update, 
				// the entire loop should not be avoided.
				if (LOG.isDebugEnabled())
					LOG.debug("Topic-removed notification failed for topic '{}' client '{}",topicName,client,ex);
			}
		}
	}
	
	@Override
	public boolean load(TopicClient client, Topic topic) throws APIException {
	    String clientId = client.getClientID();
		IntrospectorClient iClient = theClients.get(clientId);
		if (null == iClient) {
			iClient = new IntrospectorClient(client, theTopic);
			theClients.put(client.getClientID(), iClient);
		}
		return true;
	}
	
	private class InstrospectorClientListener extends DefaultClientListener {
		@Override
		public void clientClosed(Client client) {
			IntrospectorClient iClient = theClients.remove(client.getClientID());
			if (null!=iClient)
				iClient.getTopic().remove();
		}
	}

	/**
	 * Returns the root topic for introspection topics
	 * @return the introspection topic
	 */
	public Topic getRootTopic() {
		return theTopic;
	}
}
