package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.internal.topic.TopicTreeImpl;
import com.dortaria.diffusion.api.message.AttachableTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.eventpublisher.EventPublishers;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageWithAttachment;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.DefaultPublisher;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.ServerEventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides static methods to create and retrieve Publishers, messages,
 * clients and event listeners on the server.
 */
public final class Publishers {

	/**
	 * The single topic tree behind every lookup in this class. It is built when the class loads,
	 * and this class never replaces it, so getTopicTree() and getPublisherForTopic(String) always
	 * see the same tree.
	 */
	private static TopicTree theTopicTree = new TopicTreeImpl();

	/**
	 * The private default constructor.
	 */
	private Publishers() {}

	/**
	 * Create a load message for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself,
	 * otherwise a load message with the default capacity is created.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @return a load message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static TopicMessage createLoadMessage(String topicName) throws MessageException {
		// If the topic already exists, the topic builds the message itself so it matches that
		// topic's own factory. Only unknown names fall back to a plain load message.
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			return topic.createLoadMessage();
		} else {
			// The default capacity is read from the config on each call, so a config change
			// applies to the next message built for an unknown topic.
			return new TopicLoadMessage(topicName, ConfigManager.getConfig().getDefaultLoadMessageCapacity());
		}
	}

	/**
	 * Create a load message for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @param capacity
	 *            the initial capacity of the message body
	 * @return a load message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static TopicMessage createLoadMessage(String topicName, int capacity) throws MessageException {
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			// The caller's capacity is used in both branches; no default from the config is
			// applied here.
			return topic.createLoadMessage(capacity);
		} else {
			return new TopicLoadMessage(topicName, capacity);
		}
	}

	/**
	 * Create a delta message for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself,
	 * otherwise a delta message with the default capacity is created.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @return a delta message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static TopicMessage createDeltaMessage(String topicName) throws MessageException {
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			return topic.createDeltaMessage();
		} else {
			// Same fallback as the load message, but it reads the separate default capacity for
			// delta messages.
			return new DeltaMessage(topicName, ConfigManager.getConfig().getDefaultDeltaMessageCapacity());
		}
	}

	/**
	 * Create a delta message for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @param capacity
	 *            the initial capacity of the message body
	 * @return a delta message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static TopicMessage createDeltaMessage(String topicName, int capacity) throws MessageException {
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			return topic.createDeltaMessage(capacity);
		} else {
			return new DeltaMessage(topicName, capacity);
		}
	}

	/**
	 * Create a delta message with an attachment for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself,
	 * otherwise a delta message with the default capacity is created.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @param attachment
	 *            an user defined object to attach to the message
	 * @return a delta message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static AttachableTopicMessage createDeltaMessage(String topicName, Object attachment) throws MessageException {
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			return topic.createDeltaMessage(attachment);
		} else {
			// Unknown topic: the attachment goes into a new message sized by the default delta
			// capacity from the config.
			return new DeltaMessageWithAttachment(topicName, ConfigManager.getConfig().getDefaultDeltaMessageCapacity(), attachment);
		}
	}

	/**
	 * Create a delta message with an attachment for a topic.
	 * If the topic exists in the topic tree, then the message is created by the topic itself.
	 * 
	 * @param topicName
	 *            the name of the topic the returned message will be bound to
	 * @param capacity
	 *            the initial capacity of the message body
	 * @param attachment
	 *            an user defined object to attach to the message
	 * @return a delta message that can be posted to a topic
	 * @exception com.dortaria.diffusion.api.message.MessageException
	 *                if the message could not be created
	 */
	public static AttachableTopicMessage createDeltaMessage(String topicName, int capacity, Object attachment) throws MessageException {
		Topic topic = getTopicTree().getTopic(topicName);
		if (topic != null) {
			return topic.createDeltaMessage(capacity, attachment);
		} else {
			return new DeltaMessageWithAttachment(topicName, capacity, attachment);
		}
	}

	/**
	 * Return a list of all publishers loaded onto the server.
	 *  
	 * @return a list of all publishers loaded onto the server.
	 */
	public static List<Publisher> getPublishers() {
		// A new list is built on each call, so callers can change it without touching the
		// manager's own collection.
		List<Publisher> pubs = new ArrayList<Publisher>();
		for (BasePublisher publisher : PublisherManager.getPublishers()) {
			// Every registered BasePublisher is expected to be a Publisher; any other type throws
			// ClassCastException here.
			pubs.add((Publisher)publisher);
		}
		return pubs;
	}

	/**
	 * Get a publisher given its name.
	 * 
	 * @param name
	 *            the name of the publisher
	 * @return the Publisher
	 */
	public static Publisher getPublisherByName(String name) {
		// A null result passes through the cast unchanged; a result that is not a Publisher throws
		// ClassCastException.
		return (Publisher)PublisherManager.getPublisherByName(name);
	}

	/**
	 * Get a publisher for a topic.
	 * 
	 * @param topic the topic
	 * @return the publisher for the topic, or <code>null</code>
	 * if the topic is not a TopicImpl
	 */
	public static Publisher getPublisherForTopic(Topic topic) {
		Publisher publisher = null;
		// instanceof is false for null and for other Topic types, so both return null without
		// throwing.
		if (topic instanceof TopicImpl) {
			TopicImpl topicImpl = (TopicImpl)topic;
			publisher = (Publisher)topicImpl.getPublisher();
		}
		return publisher;
	}

	/**
	 * Get a publisher for a topic name.
	 * 
	 * @param topicName the topic name
	 * @return the publisher handling the topic, <code>null</code> if the topic does not exist
	 * or has no publisher.
	 */
	public static Publisher getPublisherForTopic(String topicName) {
		Publisher publisher = null;
		// Reads the shared tree field directly, which is the same tree getTopicTree() returns.
		Topic topic = theTopicTree.getTopic(topicName);
		if (topic != null) {
			publisher = getPublisherForTopic(topic);
		}
		return publisher;
	}

	/**
	 * Creates a new {@link Publisher} on the server using the default publisher class.
	 * 
	 * @param name
	 *            the name of the publisher
	 * @return the created publisher
	 * @exception APIException
	 *                if the publisher could not be created or loaded
	 */
	public static Publisher createPublisher(String name) throws APIException {
		// Goes through the class overload, which passes only the class name on.
		return createPublisher(name, DefaultPublisher.class);
	}

	/**
	 * Create a new {@link Publisher} for a class.
	 * 
	 * @param name
	 *            the publisher name to create.
	 * @param instanceClass
	 *            the publisher class.
	 * @return the created publisher.
	 * @exception APIException
	 *                if the publisher could not be created or loaded
	 */
	public static Publisher createPublisher(String name, Class<? extends Publisher> instanceClass) throws APIException {
		// Only the class name is passed on. A null instanceClass throws NullPointerException here.
		return createPublisher(name, instanceClass.getName());
	}

	/**
	 * Create a new {@link Publisher} for a class name.
	 * 
	 * @param name
	 *            the publisher name to create.
	 * @param classname
	 *            the publisher classname.
	 * @return the created publisher.
	 * @exception APIException
	 *                if the publisher could not be created or loaded
	 */
	public static Publisher createPublisher(String name, String classname) throws APIException {
		// The publisher is added to the server config before it is loaded. If loadPublisher
		// throws, that config entry has already been added.
		PublisherConfig config = ConfigManager.getServerConfig().addPublisher(name, classname);
		return loadPublisher(config);
	}

	/**
	 * Load a {@link Publisher} using the given configuration.
	 * @param config the configuration
	 * @return the loaded publisher
	 * @exception APIException
	 *                If there is an error while loading the publisher
	 */
	public static Publisher loadPublisher(PublisherConfig config) throws APIException {
		try {
			// The manager loads by config, then the publisher is looked up again by the configured
			// name. Any DiffusionException is wrapped in an APIException with the original as its
			// cause.
			PublisherManager.loadPublisher(config);
			return getPublisherByName(config.getName());
		} catch (DiffusionException e) {
			throw new APIException("Unable to load Publisher", e);
		}
	}

	/**
	 * Unloads a publisher from the server.
	 * 
	 * @param name
	 *            the name of the publisher to unload
	 */
	public static void unloadPublisher(String name) {
		PublisherManager.undeploy(name);
	}

	/**
	 * Returns the name of this server.
	 *  
	 * @return the name of this server
	 */
	public static String getServerName() {
		return DiffusionVM.INSTANCE.getVMName();
	}

	/**
	 * Returns the topic tree that holds all topics on the server.
	 * 
	 * @return the topic tree that holds all topics on the server
	 */
	public static TopicTree getTopicTree() {
		return theTopicTree;
	}

	/**
	 * Add an event listener to receive all server event notifications.
	 * 
	 * @param listener the listener to add
	 * @throws APIException if the listener cannot be added
	 */
	public static void addEventListener(ServerEventListener listener) throws APIException{
		// A null thread pool with mask -1. In two's complement, -1 is 0xFFFFFFFF, so every
		// notification bit is set, for example 0x200, 0x400 and 0x800 (2048).
		ServerEventManager.addListener(listener, null, -1);
	}

	/**
	 * Add an event listener to receive server event notifications.
	 * 
	 * @param listener the listener to add
	 * @param notificationMask      The bitmask of notifications to be sent to the listener 
	 * @throws APIException if the listener cannot be added
	 */
	public static void addEventListener(ServerEventListener listener, int notificationMask) throws APIException{
		// Same as the three-argument form with a null thread pool.
		ServerEventManager.addListener(listener, null, notificationMask);
	}

		/**
	 * Add an event listener to receive server event notifications.
	 * 
	 * @param listener the listener to add
	 * @param threadPool The ThreadPool to use
	 * @param notificationMask      The bitmask of notifications to be sent to the listener 
	 * @throws APIException if the listener cannot be added
	 */
	public static void addEventListener(ServerEventListener listener, ThreadPool threadPool, int notificationMask) throws APIException{
		// The mask selects notifications by bit. For example, XMLPropertiesListener.LOADED | SAVED
		// = 0x200 | 0x400 = 0x600 asks for both events.
		ServerEventManager.addListener(listener, threadPool, notificationMask);
	}

	/**
	 * Remove a previously added event listener.
	 * 
	 * @param listener the listener to remove
	 */
	public static void removeEventListener(ServerEventListener listener) {
		ServerEventManager.removeListener(listener);
	}


	/**
	 * Set the common authorisation handler for all Publishers to use.
	 *  
	 * @param handler the base authorisation handler for all Publishers to use
	 */
	public static void setAuthorisationHandler(AuthorisationHandler handler) {
		AuthorisationManager.setAuthorisationHandler(handler);
	}

	/**
	 * Returns the client with the given identifier.
	 * 
	 * @param clientID      The unique client identifier
	 * @return the Client with the given identifier.
	 */
	public static Client getClient(String clientID) {
		return ClientManagerInstance.INSTANCE.getClient(clientID);
	}

	/**
	 * Returns a list of Clients active on this server.
	 * 
	 * @return a list of Clients active on this server
	 */
	public static List<Client> getClients() {
		return ClientManagerInstance.INSTANCE.getClients();
	}

	/**
	 * Returns a list of Clients active on this server.
	 * 
	 * @param category the connection category to filter on
	 * @return a list of Clients active on this server
	 */
	public static List<Client> getClients(ConnectionCategory category) {
		return ClientManagerInstance.INSTANCE.getClients(category);
	}
	
	/**
	 * Returns the number of Clients active on this server.
	 * 
	 * @return the number of Clients active on this server
	 */
	public static int getNumberOfClients() {
		return ClientManagerInstance.INSTANCE.getNumberOfClients();
	}

	/**
	 * Returns the number of Clients active on this server.
	 * 
	 * @param category the connection category to filter on
	 * 
	 * @return the number of Clients active on this server
	 */
	public static int getNumberOfClients(ConnectionCategory category) {
		// This count is the size of the filtered list, so a full list is built on each call. The
		// unfiltered overload asks the manager for the number directly.
		return ClientManagerInstance.INSTANCE.getClients(category).size();
	}
	
	/**
	 * Returns the list of EventPublisher connections active on this server.
	 * 
	 * @return the list of EventPublisher connections active on this server
	 */
	public static List<EventConnection> getEventPublisherConnections() {
		return EventPublishers.getEventPublishers();
	}

	/**
	 * Returns the EventPublisher connection with the specified id.
	 * 
	 * @param id the EventPublisher ID of interest
	 * 
	 * @return the EventPublisher connection with the specified id
	 */
	public static EventConnection getEventPublisher(String id) {
		return EventPublishers.getEventPublisher(id);
	}
	
}
