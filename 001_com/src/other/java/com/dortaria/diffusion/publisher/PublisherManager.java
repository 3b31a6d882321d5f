package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.properties.PublishersProperties;
import com.dortaria.diffusion.publisher.events.ClientEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A manager for all registered Publishers in this session
 */
public class PublisherManager {

	/**
	 * The PublisherManager instance
	 */
	private static volatile PublisherManager theInstance = null;
	
	/**
	 * A map of registered Publishers indexed by ID
	 */
	private Map<String, BasePublisher> thePublishers = null;
	
	/**
	 * A map of registered Publishers indexed by name
	 */
	private Map<String, BasePublisher> thePublishersByName = null;

	/**
	 * All registered listeners for Push Event Connection events
	 */
	private LinkedHashSet<EventConnectionListener> theEventConnectionListeners
		= new LinkedHashSet<EventConnectionListener>();

	/**
	 * Constructor
	 */
	private PublisherManager() {
		// Linked maps keep registration order, so getPublishers and every notification loop visit
		// publishers in the order they were registered.
		thePublishers = new LinkedHashMap<String, BasePublisher>();
		thePublishersByName = new LinkedHashMap<String, BasePublisher>();
	}

	/**
	 * @return	The PublisherManager instance
	 */
	private static final PublisherManager instance() {
		// Created lazily on the first static call. The second null check under the class lock
		// stops two threads that both saw null from each building an instance.
		if (theInstance == null) {
			synchronized (PublisherManager.class) {
				if (theInstance == null) {
					theInstance = new PublisherManager();
				}
			}
		}
		return theInstance;
	}
	
	/**
	 * Loads an Internal Publisher based on it's ID
	 * @param publisherId	The unique name of the Internal Publisher to load
	 * @throws DiffusionException	If there is a problem with loading the Publisher
	 */
	public static void loadPublisher(String publisherId) 
										throws DiffusionException {
		instance().loadPublisherImpl(publisherId);
	}
	
	/**
	 * Loads an Internal Publisher based on it's ID
	 * @param publisherId	The unique name of the Internal Publisher to load
	 * @throws DiffusionException	If there is a problem with loading the Publisher
	 */
	private void loadPublisherImpl(String publisherId) throws DiffusionException {
		// Registration comes before any start, so a duplicate ID or name is refused before the
		// publisher runs. If the start then throws, the publisher stays registered.
		BasePublisher publisher = createInternalPublisher(publisherId);
		registerPublisherImpl(publisher);
		if (PublishersProperties.publisherAutoStarts(publisherId)) {
			Logs.getLogger().info("Starting Publisher '" 
+ publisher.getPublisherName() + "'");
			publisher.startPublisher();
		}
	}

	/**
	 * Loads an instance of an Internal Publisher from a class
	 * @param publisherId	the unique name identifying this Publisher
	 * @return				An instance of the Internal Publisher
	 * @throws DiffusionException	If there is a problem loading the Publisher
	 */
	private BasePublisher createInternalPublisher(String publisherId) 
														throws DiffusionException {
		// A publisher with no class name configured is rejected before any other property is read.
		String className = PublishersProperties.getPublisherClassName(
																publisherId);
		if (className == null) {
			throw new DiffusionException(
				"Unable to Load Internal Publisher " + publisherId
				+ " class name not supplied");
		}

		// Get the Name of the Publisher as it is known to clients.
		String name = PublishersProperties.getPublisherName(publisherId);
		
		// Get the Set of topics subscribed to by the Publisher
		TopicSet topicSet = PublishersProperties.getPublisherTopics(publisherId);
		
		// Get whether to do topic aliasing
		boolean topicAliasing = PublishersProperties.isPublisherTopicAliasing(
																publisherId);
		
		// Get the Client Acknowledgment Timeout
		long ackTimeout = PublishersProperties.getPublisherAckTimeout(
																publisherId);
		
		BasePublisher publisher = null;
		
		// The setters run inside the try, so a failure in any of them is wrapped as a
		// DiffusionException along with instantiation errors. A class that is not a BasePublisher
		// fails the cast and lands in the general catch.
		try {
			publisher = (BasePublisher) Class.forName(className).newInstance();
			publisher.setPublisherID(publisherId);
			publisher.setPublisherName(name);
			publisher.setTopicAliasing(topicAliasing);
			publisher.setInitialTopicSet(topicSet);
		}
		catch (ClassNotFoundException ex) {
			// This message is built without the cause, unlike the general catch below.
			throw new DiffusionException("Class " + className
						+ " for Publisher " + publisherId + " not found");
		}
		catch (Throwable ex) {
			throw new DiffusionException("Error Loading Publisher "
					+ publisherId, ex);
		} 
		
		// The class must also implement Publisher for the ack timeout cast below. This check runs
		// after the setters, so a rejected instance has already had its ID, name and topics set.
		if (!(publisher instanceof Publisher)) {
			throw new DiffusionException("Class " + className
					+ " is not an instance of Publisher");			
		}
		
		((Publisher) publisher).setAckTimeout(ackTimeout);

		return publisher;
	}
	
	/**
	 * Registers a Publisher with the session.
	 * 
	 * @param publisher	The Publisher to register
	 * @throws DiffusionException if there is a problem registering the Publisher
	 */	
	public static void registerPublisher(BasePublisher publisher)  
										throws DiffusionException{
		instance().registerPublisherImpl(publisher);
	}
	
	/**
	 * Registers a Publisher with the session.
	 * 
	 * @param publisher	The Publisher to register
	 * @throws DiffusionException if there is a problem registering the Publisher
	 */	
	private synchronized void registerPublisherImpl(
			BasePublisher publisher) throws DiffusionException {
		String id = publisher.getPublisherID();
		// Both ID and name are checked before any change, so a refused publisher leaves no map or
		// management entry behind.
		if (thePublishers.containsKey(id)) {
			throw new DiffusionException("A Publisher with ID '"
					+ id + "' is already registered");
		}
		String name = publisher.getPublisherName();
		if (thePublishersByName.containsKey(name)) {
			throw new DiffusionException("A Publisher with name '"
					+ name + "' is already registered");
		}
		// The controller is registered with management before the maps are updated. If that
		// throws, neither map holds the publisher.
		Management.register(publisher.getController());
		thePublishers.put(id, publisher);
		thePublishersByName.put(name, publisher);
	}

	/**
	 * Unregisters a Publisher with the session. 
	 * 
	 * @param publisher	The Publisher to unregister
	 */
	public static void unregisterPublisher(BasePublisher publisher) {
		instance().unregisterPublisherImpl(publisher);
	}
	
	/**
	 * Unregisters a Publisher with the session.
	 * 
	 * @param publisher	The Publisher to unregister
	 */
	private synchronized void unregisterPublisherImpl(BasePublisher publisher) {
		// Entries are removed by the publisher's current ID and name. Removing a publisher that
		// was never registered leaves both maps unchanged.
		thePublishers.remove(publisher.getPublisherID());
		thePublishersByName.remove(publisher.getPublisherName());
		Management.unregister(publisher.getController());
	}

	/**
	 * Gets a list of all the registered Publishers in this session.
	 * @return List of all Publishers
	 */
	public static List<BasePublisher> getPublishers() {
		return instance().getPublishersImpl();
	}
	
	/**
	 * Gets a list of all the registered Publishers in this session.
	 * @return List of all Publishers
	 */
	private synchronized List<BasePublisher> getPublishersImpl() {
		// A copy, so callers such as removeAllPublishers and the notification loops can iterate
		// while publishers are registered or removed.
		return new ArrayList<BasePublisher>(thePublishers.values());
	}

	/**
	 * @return A copy of the registered EventConnectionListeners
	 */
	private synchronized List<EventConnectionListener> getEventConnectionListenersCopy() {
		return new ArrayList<EventConnectionListener>(theEventConnectionListeners);
	}
	
	/**
	 * Gets the registered Publisher with the specified ID.
	 * @return The Publisher, or null if none is registered with that ID
	 */
	public static BasePublisher getPublisher(String id) {
		return instance().getPublisherImpl(id);
	}
	
	/**
	 * Gets the registered Publisher with the specified ID.
	 * @return The Publisher, or null if none is registered with that ID
	 */
	private BasePublisher getPublisherImpl(String id) {
		return thePublishers.get(id);
	}
	
	/**
	 * Gets the registered Publisher with the specified name.
	 * @return The Publisher, or null if none is registered with that name
	 */
	public static BasePublisher getPublisherByName(String name) {
		return instance().getPublisherByNameImpl(name);
	}
	
	/**
	 * Gets the registered Publisher with the specified name.
	 * @return The Publisher, or null if none is registered with that name
	 */
	private BasePublisher getPublisherByNameImpl(String id) {
		return thePublishersByName.get(id);
	}
	
	/**
	 * Whether the Publisher with the specified ID exists in the Session
	 * @param id	The ID of the Publisher
	 * @return	Whether the Publisher with the specified ID exists in the
	 * 			Session
	 */
	public static boolean publisherExists(String id) {
		return getPublisher(id) != null;
	}

	/**
	 * Removes all Publishers that are registered in this session. 
	 *
	 */
	public static void removeAllPublishers() {
		for (BasePublisher publisher : getPublishers()) {
			publisher.removePublisher();
		}
	}
	
	/**
	 * Passes a ClientEvent to all registered Publishers in this session.
	 * 
	 * @param event	The ClientEvent to notify the Publishers of
	 */
	public static void notifyClientEvent(ClientEvent event) {
		// There is no per-publisher catch here. An exception from one publisher stops delivery to
		// the rest and reaches the caller, unlike the listener and log level loops.
		for (BasePublisher publisher : getPublishers()) {
			publisher.notifyClientEvent(event);
		}
	}
	
	/**
	 * Notifies all registered EventConnectionListeners that an Event
	 * Connection has been accepted from an Event Publisher
	 * @param eventConnection 	The Event Connection that has been accepted
	 * 							from an Event Publisher
	 */
	public static void notifyEventConnectionAccepted(
											EventConnection eventConnection) {
		instance().notifyEventConnectionAcceptedImpl(eventConnection);
	}
	
	/**
	 * Notifies all registered EventConnectionListeners that an Event
	 * Connection has been accepted from an Event Publisher
	 * @param eventConnection 	The Event Connection that has been accepted
	 * 							from an Event Publisher
	 */
	private void notifyEventConnectionAcceptedImpl(
											EventConnection eventConnection) {
		// Each listener is called in its own try, so one failing listener is logged and the rest
		// are still notified.
		for (EventConnectionListener listener : getEventConnectionListenersCopy()) {
			try {
				listener.eventConnectionAccepted(eventConnection);
			} 
			catch (Throwable ex) {
				Logs.getLogger().warning(
						"Exception caught in EventConnectionListener '" 
						+ listener
						+ "' in eventConnectionAccepted method", ex);
			}
		}
	}
	
	/**
	 * Notifies all registered EventConnectionListeners that an Event
	 * Connection from an Event Publisher has closed
	 * @param eventConnection 	The Event Connection that has been closed from
	 * 							an Event Publisher
	 */
	public static void notifyEventConnectionClosed(
											EventConnection eventConnection) {
		instance().notifyEventConnectionClosedImpl(eventConnection);
	}
	
	/**
	 * Notifies all registered EventConnectionListeners that an Event
	 * Connection from an Event Publisher has closed
	 * @param eventConnection 	The Event Connection that has been closed from
	 * 							an Event Publisher
	 */
	private void notifyEventConnectionClosedImpl(
											EventConnection eventConnection) {
		for (EventConnectionListener listener 
												: getEventConnectionListenersCopy()) {
			try {
				listener.eventConnectionClosed(eventConnection);
			} catch (Throwable ex) {
				Logs.getLogger().warning(
						"Exception caught in EventConnectionListener '" 
						+ listener
						+ "' in eventConnectionClosed method", ex);
			}
		}
	}
	
	/**
	 * When the console log level has changed, notify all the Publishers of this
	 * change
	 * @param newLevel	The new log level
	 */
	public static void notifyConsoleLogLevelChange(Level newLevel) {
		// A failure in one publisher is logged, and the remaining publishers still get the new
		// level.
		for (BasePublisher publisher : getPublishers()) {
			try {
				publisher.consoleLogLevelChange(newLevel);
			}
			catch (Throwable ex) {
				Logs.getLogger()	.warning("Exception caught in Publisher '" 
						+ publisher
						+ "' in consoleLogLevelChange method", ex);
			}
		}
	}

	/**
	 * Gets a message from an Event Publisher and notifies the appropriate
	 * Publisher.
	 * @param eventConnection	The EventConnection that the message has been
	 * 							passed on
	 * @param publisher			The Publisher that receives the message
	 * @param message			The message
	 */
	public static void messageFromEventPublisher(
			EventConnection eventConnection, Publisher publisher, 
												TopicMessage message) {
		((BasePublisher) publisher).receiveMessageFromEventPublisher(
													eventConnection, message);
	}
	
	/**
	 * Adds an EventConnectionListener to the session
	 * @param listener	The listener to be added to the session
	 */
	public static void addEventConnectionListener(
											EventConnectionListener listener) {
		instance().addEventConnectionListenerImpl(listener);
	}
	
	/**
	 * Adds an EventConnectionListener to the session
	 * @param listener	The listener to be added to the session
	 */
	private synchronized void addEventConnectionListenerImpl(
											EventConnectionListener listener) {
		// Adding the same listener twice has no effect, and listeners are notified once each in
		// the order first added.
		theEventConnectionListeners.add(listener);
	}
	
	/**
	 * Removes EventConnectionListener listener from the session
	 * @param listener	The listener to be removed from the session
	 */
	public static void removeEventConnectionListener(
											EventConnectionListener listener) {
		instance().removeEventConnectionListenerImpl(listener);
	}
	
	/**
	 * Removes EventConnectionListener listener from the session
	 * @param listener	The listener to be removed from the session
	 */
	private synchronized void removeEventConnectionListenerImpl(
											EventConnectionListener listener) {
		// Removing a listener that was never added does nothing.
		theEventConnectionListeners.remove(listener);
	}

}
