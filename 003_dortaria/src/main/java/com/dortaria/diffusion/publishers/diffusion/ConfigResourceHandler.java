package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientMultiplexer;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.publisher.ServerNotificationListener;
import com.dortaria.diffusion.api.publisher.XMLProperties;
import com.dortaria.diffusion.api.publisher.XMLPropertiesListener;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.XmlPropertiesManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles management of configuration resources, namely
 * {@link XmlPropertiesManager} instances and associated schemata.
 *
 */
public class ConfigResourceHandler implements XMLPropertiesListener, ServerNotificationListener, TopicListener {

	/**
	 * Resource directory holding the property schemata
	 */
	private static final String SCHEMATA_DIR = "/com/dortaria/diffusion/xmlproperties/resources";

	/**
	 * Name of the topic used to contain all configurations
	 */
	private static final String CONFIG_TOPIC_NAME = "Configuration";

	/**
	 * Config command
	 */
	private static final String SAVE_ACTION =  "save";

	/**
	 * Parent (Diffusion) topic
	 */
	private final Topic theParentTopic;

	/**
	 * Hosts created configuration topics for XML Properties
	 */
	private Topic theConfigRootTopic;

	/**
	 * Maintains map of XML Property topic-data by PropertyFile name
	 */
	private Map<String, SingleValueTopicData> theConfigsByPropName;

	/**
	 * Maintains map of XML Property schemata topic-data by PropertyFile name
	 */
	private Map<String, SingleValueTopicData> theSchemataByPropName;

	/**
	 * Parent publisher
	 */
	private Publisher theParentPublisher;

	/**
	 * Serves schema resources to fetches of not yet existing schema topics
	 */
	private DefaultClientListener theSchemaFetchListener;

	private static final Logger LOG = LoggerFactory.getLogger(ConfigResourceHandler.class);
	
	private static MMessage propMetaData;
	
	static {
		try {
			propMetaData = MetadataFactory.newMetadata("x", TopicDataType.RECORD);
			MRecord mrecord = propMetaData.addRecord("pair", new Multiplicity(0, -1));
			mrecord.addField("key");
			mrecord.addField("value");
		} catch (APIException ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Cannot construct metadata {}", ex);
			}
		}
	}
	
	/**
	 * Constructor
	 * @param parentTopic root configuration topic, under which a tree of sub-topics represent the configuration of the
	 * server
	 * @param parentPublisher publisher exposing the configuration
	 * @throws APIException
	 */
	public ConfigResourceHandler(Topic parentTopic, Publisher parentPublisher) throws APIException {
		theParentTopic = parentTopic;
		theParentPublisher = parentPublisher;
		theConfigsByPropName = new HashMap<String, SingleValueTopicData>();
		theSchemataByPropName = new HashMap<String, SingleValueTopicData>();
		createConfigTopics();

		// Serve schema resources on demand when clients fetch a not yet existing schema topic
		Publishers.addEventListener(theSchemaFetchListener = new DefaultClientListener() {
			@Override
			public void clientFetchInvalid(Client client, String topicName, List<String> headers) {
				if(topicName.startsWith("Diffusion/Resources/Schemata/")){
					try {
						synchronized(this){
							String resourceName = DiffusionPubCommon.urlDecode(DiffusionPubCommon.topicBaseName(topicName));
							if (resourceName.contains("..")) {
								throw new IOException(String.format("Invalid resource name \"%s\"", resourceName));
							}
							String topicContent = getResource(String.format("%s/%s",SCHEMATA_DIR, resourceName));
							SingleValueTopicData topicData = TopicDataFactory.newSingleValueData(MDataType.STRING);
							Topic topic = theParentPublisher.addTopic(topicName, topicData);
							configureLargeTopicData(topic);
							topicData.updateAndPublish(topicContent);
							client.sendFetchReply(topicData.getLoadMessage(), headers);
						}
					} catch (Exception ex){
						if(LOG.isErrorEnabled()){
							LOG.error(String.format("Cannot create topic \"%s\"", topicName), ex);
						}
					}
				}
			}
		} , 64);
		Publishers.addEventListener(this);
	}

	/**
	 * Stop listening to server events
	 */
	void publisherRemoved() {
		Publishers.removeEventListener(theSchemaFetchListener);
		Publishers.removeEventListener(this);
	}

	/**
	 * Tweak topic-data for large data
	 * @param topic
	 */
	private static void configureLargeTopicData(Topic topic){
		TopicData topicData = topic.getData();
		FragmentedMessageLifecycle lifeCycle = new FragmentedMessageLifecycle(0);
		topicData.setDeltaFragmentSize(Introspector.LARGE_MESSAGE_SIZE);
		topicData.setLoadFragmentSize(Introspector.LARGE_MESSAGE_SIZE);
		topicData.setDeltaEncoding(Encoding.COMPRESS);
		topicData.setLoadEncoding(Encoding.COMPRESS);
		topicData.setDeltaFragmentedMessageLifecycle(lifeCycle);
		topicData.setLoadFragmentedMessageLifecycle(lifeCycle);
	}

	/**
	 * Retrieve specified resource
	 * @param resourceName
	 * @return resource contents
	 */
	private String getResource(String resourceName) throws IOException {
		InputStream is = getClass().getResourceAsStream(resourceName);

		if (is == null) {
			throw new IOException(String.format("Cannot find resource \"%s\"", resourceName));
		}
		
		ByteArrayOutputStream bos = null;
		String content = null;
		try{
			bos = new ByteArrayOutputStream();
			DiffusionPubCommon.spool(is, bos);
			content = new String(bos.toByteArray(), "UTF-8");
		} finally {
			IOUtils.close(bos);
			IOUtils.close(is);
		}
		return content;
	}

	/**
	 * Creates rood and sub-topics for server configuration
	 * @throws APIException
	 */
	private void createConfigTopics() throws APIException {
		// Create root config topic
		theConfigRootTopic = theParentTopic.addTopic(CONFIG_TOPIC_NAME, TopicDataFactory.newChildListData());

		// add a topic for each property file
		String[] properties = XmlPropertiesManager.getListOfLoadedProperties();
		for (String propName : properties) {
			XmlBaseProperties prop = XmlPropertiesManager.getProperty(propName);
			// Skip any property marked 'private'
			if (!prop.isPrivate()) {
				createNewTopicGroup(propName);
			}
		}
	}

	public void xmlPropertiesLoaded(XMLProperties properties) {
		String propName = properties.getName();
		String propContent = properties.getContent();
		try {
			// reload existing property
			if (theConfigsByPropName.containsKey(propName)) {
				SingleValueTopicData topicData = theConfigsByPropName.get(propName);
				topicData.updateAndPublish(propContent);
			} else {
				// create new property
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating new topic-group for '{}'", propName);
				}

				XmlBaseProperties prop = XmlPropertiesManager.getProperty(propName);
				// Skip any property marked 'private'
				if (!prop.isPrivate()) {
					createNewTopicGroup(propName);
				}
			}
		} catch (Throwable ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Cannot update topicData for property '{}'", propName, ex);
			}
		}
	}

	public void xmlPropertiesSaved(XMLProperties properties) {
		// do nothing
	}

	/**
	 * Create a new set of topics for the property file defined by propName
	 * @param propName
	 * @throws APIException
	 */
	private void createNewTopicGroup(String propName) throws APIException {
		String propContent = XmlPropertiesManager.getContentsOfPropertyFile(propName);
		// add the topic
		SingleValueTopicData configTopicData = TopicDataFactory.newSingleValueData(MDataType.STRING);
		Topic configTopic = theConfigRootTopic.addTopic(propName, configTopicData);
		configureLargeTopicData(configTopic);
		// synchronise local list of configs
		configTopicData.updateAndPublish(propContent);

		theParentPublisher.addTopicListener(this, MessageSourceType.TOPIC_CLIENT, configTopic.getName());

		// create corresponding schema topic (sub-topic of the config)
		String schemaContent = XmlPropertiesManager.getSchemaOfProperty(propName);
		SingleValueTopicData schemaTopicData = TopicDataFactory.newSingleValueData(MDataType.STRING);
		final Topic schemaTopic = configTopic.addTopic("schema", schemaTopicData);
		configureLargeTopicData(schemaTopic);
		schemaTopicData.updateAndPublish(schemaContent);

		// synchronise topic data
		theConfigsByPropName.put(propName, configTopicData);
		theSchemataByPropName.put(propName, schemaTopicData);

		// create propfile essentials
		RecordTopicData propTopicData = TopicDataFactory.newRecordData(propMetaData);
		Topic propTopic = configTopic.addTopic("properties", propTopicData);
		TopicMessage msg = getPropRecords(propName, propTopic);
		propTopicData.updateAndPublish(msg);
		if(LOG.isDebugEnabled()){
			LOG.debug("{}=>[{}]", propTopic, msg.toString());
		}
	}

	/**
	 * Get propfile essentials
	 * @param propName PropFile name
	 * @param topic topic StringPropTopicData representing a property file essentials
	 * @return DeltaMessage representing a property file essentials
	 * @throws MessageException
	 */
	private TopicMessage getPropRecords(String propName, Topic topic) throws MessageException {
		XmlBaseProperties prop = XmlPropertiesManager.getProperty(propName);

		TopicMessage result = topic.createDeltaMessage();

		result.putRecords(
				new Record("isRequired", prop.isRequired() + ""),
				new Record("isReadWrite", prop.isReadWrite() + "")
		);
		return result;
	}

	/**
	 * get loaded topic's value
	 * @param topic topic
	 * @return message representing contents
	 */
	TopicMessage getConfigValue(Topic topic) throws APIException {
		return topic.getData().getLoadMessage();
	}

	/**
	 * Get the root of the config topic sub-tree
	 * @return the root of the config topic sub-tree
	 */
	Topic getRootTopic() {
		return theConfigRootTopic;
	}

	public boolean handleTopicMessage(MessageSource client, TopicMessage message) throws APIException {
		TopicClient theClient = (TopicClient) client;
		Topic requestTopic = theParentPublisher.getTopic(message.getTopicName());
		String action = (String) message.getHeaders().get(0);
		String fullResourceName = requestTopic.getNodeName();

		if (!action.equalsIgnoreCase(SAVE_ACTION)) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Config Resource Handler unknown action {}", action);
			}
			return false;
		}
		try {
			if (XmlPropertiesManager.validateAndSave(fullResourceName, message.asString())) {
				TopicMessage response = requestTopic.createDeltaMessage(30);
				response.setHeaders(SAVE_ACTION, fullResourceName, "OK");
				try {
					theClient.send(response);
				} catch (APIException ex) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Unable to send XML Save confirmation message", ex);
					}
				}
			}
		} catch (Exception ex) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Unable to save resource '{}'", fullResourceName, ex);
			}
			try {
				TopicMessage response = requestTopic.createDeltaMessage();
				response.setHeaders(SAVE_ACTION, fullResourceName, "FAIL");
				response.put(Exceptions.getFullExceptionMessage(ex, true));
				response.setEncoding(Encoding.COMPRESS);
				theClient.send(response);
			} catch (APIException e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unable to send XML Save fail message {}", ex);
				}
			}
		}
		return false;
	}

	public void multiplexerLatencyWarning(ClientMultiplexer clientMultiplexer, long nakTimeout) {
		// do nothing
	}
}
