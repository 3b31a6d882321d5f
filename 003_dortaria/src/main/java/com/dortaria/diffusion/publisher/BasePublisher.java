package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.TCPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.internal.topic.TopicListeners;
import com.dortaria.diffusion.api.internal.topic.TopicLoaders;
import com.dortaria.diffusion.api.internal.topic.TopicManager;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.statistics.PublisherStatistics;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.clients.groups.ClientGroupImpl;
import com.dortaria.diffusion.clients.groups.ClientGroupManager;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.logs.InternalLogs;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.publisher.events.PublisherStartedEvent;
import com.dortaria.diffusion.publisher.events.PublisherStoppedEvent;
import com.dortaria.diffusion.publisher.events.PublisherUnregisteredEvent;
import com.dortaria.diffusion.statistics.PublisherStatisticsImpl;
import com.dortaria.diffusion.statistics.Statistics;
import com.dortaria.diffusion.statistics.StatisticsService;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Common base implementation for {@link Publisher}s.
 * </p>
 */


public abstract class BasePublisher
{
	/**
	 * Publisher name.
	 * <p>
	 * Individual publishers are marked by their name
	 * </p>
	 */
	private           	String 			theName = null;
	
	/** 
	 * The controller used to deploy and remove this Publisher.
	 */
	private 			PublisherController 	theController;
	
	/** 
	 * The (optional) set of Topics used to add Topics when the Publisher is started.
	 */
	private				TopicSet				theInitialTopicSet = null;
	
	/**
	 * The TopicManager managers the Topics that belong to this Publisher.
	 * <p>
	 * This object provide Topic add and remove functionality as well as
	 * the look-up for Topic objects.
	 * </p>
	 */
	private           	TopicManager 			theTopicManager;
	
	/** 
	 * The Topic loaders.
	 */
	private				TopicLoaders			theTopicLoaders;
	
	/** 
	 * Listener supplied to TopicTree from clients at the Server
	 */
	private				TopicListeners			theClientTopicListeners;
	/** 
	 * Listener supplied to TopicTree from Event Publishers
	 */
	private				TopicListeners			theEventTopicListeners;
	/** 
	 * Listener supplied to TopicTree from ServerConnections
	 */
	private				TopicListeners			theServerTopicListeners;
	
	/**
	 * Internal logger of this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BasePublisher.class);
	
	/**
	 * Log writer of the Publisher, created for the concrete Publisher class.
	 */
	private LogWriter		theLogWriter;
	
	/**
	 * The concrete Publisher class caches whether it has been started
	 */
	private volatile boolean				thisIsStarted = false;
	
	/**
	 * Manager of server connections from this Publisher (to other Servers).
	 */
	private           	ServerConnectionManager theServerConnectionManager = null;
	
	/**
	 * Manager of client groups for this Publisher
	 */
	private volatile	ClientGroupManager		theClientGroupManager = null;
	
	/**
	 * Flag to indicate if the Publisher uses topic aliasing.
	 */
	private				boolean				thisIsTopicAliasing = false;
	
	/**
	 * Flag to indicate whether acknowledgements are automatically generated.
	 */
	private				boolean				thisIsAutoAcknowledging = false;
	
	/**
	 * Config for the Publisher
	 */
	private				PublisherConfig			theConfig = null;
	
	/** 
	 * The directory the Publisher was deployed from.
	 */
	private				File					theDeploymentDir = null;
	
	/**
	 * Publisher statistics enabled flag
	 */
	private volatile 	boolean 				isStatisticsEnabled = false;
	
	/**
	 * Publisher statistics for this Publisher
	 */
	private 			PublisherStatisticsImpl theStatistics = null;
	
	/** 
	 * Internal cache of unique subscribed clients used for statistics
	 */
	private final       ConcurrentHashMap<String, Set<Topic>> theSubscribedClients = new ConcurrentHashMap<>(4, 0.75f, 1);
	
	protected BasePublisher()
	{
		// The log writer is created for the concrete subclass rather than for BasePublisher.
		theLogWriter = InternalLogs.createLogger(getClass());
		theLogWriter.setOwner(this);
		// The cast means every concrete subclass must also implement Publisher, or construction
		// fails with ClassCastException.
		theTopicManager = new TopicManager((Publisher) this);
		// Topic loaders resolve against the server-wide topic tree.
		theTopicLoaders = new TopicLoaders(Publishers.getTopicTree());
		theController = new PublisherController(this);
		theServerConnectionManager = new ServerConnectionManager(this);
	}
	
	/**
	 * 
	 * @param topicName
	 * @param parent
	 * @param details of the Topic to be created
	 * @return The newly created Topic
	 * @throws TopicInvalidException 
	 */
	protected final Topic addTopicSupport(String topicName, TopicTreeNode parent, TopicDetails details) throws TopicInvalidException, APIException
	{
		return theTopicManager.addTopic(topicName, parent, details);
	}
	
	/**
	 * 
	 * @param topicName
	 * @param parent
	 * @param definition
	 * @return The newly created Topic
	 * @throws TopicInvalidException 
	 */
	protected final Topic addTopicSupport(String topicName, TopicTreeNode parent, TopicDefinition definition) throws TopicInvalidException, APIException
	{
		return theTopicManager.addTopic(topicName, parent, definition);
	}
	
	/**
	 * 
	 * @param topicListener
	 * @param sourceType identifies an event that the listener will be notified of
	 * @param topics
	 * @throws APIException 
	 */
	protected synchronized void addTopicListener(TopicListener topicListener, MessageSourceType sourceType, String... topics) throws APIException
	{
		if (topicListener == null)
		{
			throw new APIException("Null topic listener");
		}
		
		if (topics == null || topics.length == 0)
		{
			throw new APIException("No Topics/patterns supplied for topic listener");
		}
		
		// Validation runs before any set is created, so a rejected call never registers an empty
		// set with the topic tree. A null or unlisted source type is rejected.
		if (MessageSourceType.TOPIC_CLIENT == sourceType)
		{
			getClientTopicListeners().addTopicListener(topicListener, topics);
		}
		else if (MessageSourceType.EVENT_PUBLISHER == sourceType)
		{
			getEventTopicListeners().addTopicListener(topicListener, topics);
		}
		else if (MessageSourceType.SERVER == sourceType)
		{
			getServerTopicListeners().addTopicListener(topicListener, topics);
		}
		else
		{
			throw new APIException("Valid source type not supplied");
		}
	}
	
	/**
	 * 
	 * @param topicListener
	 * @param sourceType identifies an event that the listener will be notified of
	 * @param topics
	 * @throws APIException 
	 */
	protected synchronized void addTopicListener(TopicListener topicListener, MessageSourceType sourceType, TopicSet topics) throws APIException
	{
		if (topicListener == null)
		{
			throw new APIException("Null topic listener");
		}
		
		if (topics == null || topics.isEmpty())
		{
			throw new APIException("No Topics/patterns supplied for topic listener");
		}
		
		if (MessageSourceType.TOPIC_CLIENT == sourceType)
		{
			getClientTopicListeners().addTopicListener(topicListener, topics);
		}
		else if (MessageSourceType.EVENT_PUBLISHER == sourceType)
		{
			getEventTopicListeners().addTopicListener(topicListener, topics);
		}
		else if (MessageSourceType.SERVER == sourceType)
		{
			getServerTopicListeners().addTopicListener(topicListener, topics);
		}
		else
		{
			throw new APIException("Valid source type not supplied");
		}
	}
	
	/**
	 * 
	 * @return TopicListeners for clients
	 */
	private TopicListeners getClientTopicListeners()
	{
		// Created on first use and registered once with the topic tree as a deletion listener.
		// Every caller holds the instance lock, so two threads cannot create and register two
		// sets.
		if (theClientTopicListeners == null)
		{
			theClientTopicListeners = new TopicListeners();
			Publishers.getTopicTree().addTopicDeletionListener(theClientTopicListeners);
		}
		return theClientTopicListeners;
	}
	
	/**
	 * 
	 * @return TopicListeners for Event Publishers
	 */
	private TopicListeners getEventTopicListeners()
	{
		if (theEventTopicListeners == null)
		{
			theEventTopicListeners = new TopicListeners();
			Publishers.getTopicTree().addTopicDeletionListener(theEventTopicListeners);
		}
		return theEventTopicListeners;
	}
	
	/**
	 * 
	 * @return TopicListeners for Servers
	 */
	private TopicListeners getServerTopicListeners()
	{
		if (theServerTopicListeners == null)
		{
			theServerTopicListeners = new TopicListeners();
			Publishers.getTopicTree().addTopicDeletionListener(theServerTopicListeners);
		}
		return theServerTopicListeners;
	}
	
	/**
	 * 
	 * @param topicListener
	 * @return true if at least one listener was removed, false otherwise
	 */
	protected synchronized boolean removeTopicListener(TopicListener topicListener)
	{
		// The listener is removed from all three source sets; the result is true if any of them
		// held it.
		boolean removed = false;
		
		if (theClientTopicListeners != null)
		{
			if (theClientTopicListeners.removeTopicListener(topicListener))
			{
				// When the last listener of a set goes, the set is unregistered from the topic
				// tree and the field set to null, so the receive paths skip it and the next add
				// creates and registers a fresh set.
				if (!theClientTopicListeners.hasTopicListeners())
				{
					Publishers.getTopicTree().removeTopicDeletionListener(theClientTopicListeners);
					theClientTopicListeners = null;
				}
				removed = true;
			}
		}
		if (theEventTopicListeners != null)
		{
			if (theEventTopicListeners.removeTopicListener(topicListener))
			{
				if (!theEventTopicListeners.hasTopicListeners())
				{
					Publishers.getTopicTree().removeTopicDeletionListener(theEventTopicListeners);
					theEventTopicListeners = null;
				}
				removed = true;
			}
		}
		if (theServerTopicListeners != null)
		{
			if (theServerTopicListeners.removeTopicListener(topicListener))
			{
				if (!theServerTopicListeners.hasTopicListeners())
				{
					Publishers.getTopicTree().removeTopicDeletionListener(theServerTopicListeners);
					theServerTopicListeners = null;
				}
				removed = true;
			}
		}
		return removed;
	}
	
	final PublisherController getController()
	{
		return theController;
	}
	
	/**
	 * Returns statistics for the Publisher's usage
	 * @return PublisherStatistics
	 */
	protected PublisherStatistics getStatistics()
	{
		return theStatistics;
	}

	/**
	 * Adds the supplied set of Topics under the given parent.
	 * @param topics
	 * @param parent
	 * @throws TopicInvalidException 
	 */
	protected final void addTopicsSupport(TopicSet topics, TopicTreeNode parent) throws TopicInvalidException, APIException
	{
		theTopicManager.addTopics(topics, parent);
	}
	
		
	/**
	 * Removes the specified Topic
	 * @param topicName Topic to remove
	 * @return true if Topic was removed, false otherwise
	 */
	protected boolean removeTopic(String topicName)
	{
		return theTopicManager.removeTopic(topicName);
	}
	
	/**
	 * Removes the Topic from the Publisher's own list of Topics.
	 * 
	 * @param hierarchicName
	 */
	final void removeTopicFromPublisher(String hierarchicName)
	{
		theTopicManager.deleteTopic(hierarchicName);
	}
	
	/**
	 * Removes the specified Topics
	 * @param topicSet Topics to remove
	 * @return TopicSet containing the Topics that were removed
	 */
	protected TopicSet removeTopics(TopicSet topicSet)
	{
		return theTopicManager.removeTopics(topicSet);
	}

	/**
	 * Publishes a message to the specified Topic (if it is known).
	 * @param message to format and send to clients
	 * @param excludeClient optional client to exclude
	 * @param priority of subscription queue
	 * @throws APIException
	 */
	protected final void publishMessage(TopicMessage message, TopicClient excludeClient, MessagePriority priority) throws APIException
	{
		// A null message, or a publisher that is not started, is ignored silently, with no
		// exception even when the topic is unknown.
		if (message != null && isStarted())
		{
			final String topicName = message.getTopicName();
			final TopicImpl topic = (TopicImpl) getTopic(topicName);
			if (topic != null)
			{
				if (message.isAckRequired())
				{
					// Manage outstanding acknowledgements
					long timeout = message.getAckTimeout();
					// A zero or negative timeout on the message means the publisher default is
					// used, read from the concrete class as a Publisher.
					if (timeout <= 0)
					{
						timeout = ((Publisher) this).getAckTimeout();
					}
					// The ack is registered before the message is published, so it already exists
					// when a client's acknowledgement comes back. The cast requires the concrete
					// publisher to implement ClientAckListener whenever it sends messages that
					// need acknowledgement.
					ClientAckManager.INSTANCE.createAck(message, (ClientAckListener) this, timeout);
				}
				
				topic.publishMessage(message, excludeClient, priority);
			}
			else
			{
				throw new TopicInvalidException("Unknown topic " + topicName);
			}
		}
	}

	/**
	 * Record the outbound message to a client.
	 * @param message
	 * @param numberOfTimesSent
	 */
	final void logOutboundMessage(TopicMessage message, int numberOfTimesSent)
	{
		// Outbound counts are recorded only while statistics are on.
		if (isStatisticsEnabled())
		{
			theStatistics.logOutboundMessage(message, numberOfTimesSent);
		}
	}

	/**
	 * Record the inbound message from a source.
	 * @param message
	 * @param source
	 */
	public void logInboundMessage(TopicMessage message, MessageSource source)
	{
		if (isStatisticsEnabled())
		{
			// The source must be non-null while statistics are on. Messages from event publishers
			// and servers are counted together as source messages, and any other source type is
			// ignored.
			final MessageSourceType type = source.getMessageSourceType();
			
			switch (type)
			{
				case TOPIC_CLIENT:
					theStatistics.logMessageFromClient(message);
					break;
				case EVENT_PUBLISHER:
				case SERVER:
					theStatistics.logMessageFromSource(message);
					break;
				default:
					break;
			
			}
		}
	}

	/**
	 * Is the Publisher gathering statistics?
	 * @return true if statistics are enabled, false otherwise
	 */
	protected boolean isStatisticsEnabled()
	{
		return isStatisticsEnabled;
	}
	
	/**
	 * Creates a new PublisherStatistics object and starts recording statistics
	 * from this Publisher.
	 */
	protected synchronized void startStatistics()
	{
		if (!isStatisticsEnabled())
		{
			if (theStatistics == null)
			{
				theStatistics = new PublisherStatisticsImpl(this);
			}
			// Counting restarts from empty. Clients subscribed before statistics started are not
			// in the map and are not counted until they subscribe again.
			theSubscribedClients.clear();
			try
			{
				Statistics.registerHandler(theStatistics);
				isStatisticsEnabled = true;
			}
			catch (APIException api)
			{
				// If the handler cannot be registered, statistics stay off and the object is
				// dropped. The failure is logged only at debug level and is not reported to the
				// caller.
				isStatisticsEnabled = false;
				theStatistics = null;
				if (LOG.isDebugEnabled())
				{
					LOG.debug(I18nUtils.getText("PUBLISHER_STATS_HANDLER_START_FAILURE"), getPublisherName(), api);
				}
			}
		}
	}
	
	/**
	 * Stops the recording of statistics from this Publisher.
	 */
	protected synchronized void stopStatistics()
	{
		if (isStatisticsEnabled())
		{
			// The flag is cleared first, so callers that check isStatisticsEnabled() before using
			// theStatistics stop doing so before the field is set to null.
			isStatisticsEnabled = false;
			
			StatisticsService.removeHandler(theStatistics);
			
			theSubscribedClients.clear();
			theStatistics = null;
		}
	}
	
	/**
	 * Start the Publisher.
	 * @throws APIException 
	 */
	protected synchronized void startPublisher() throws APIException
	{
		// Starting a publisher that is already started does nothing.
		if (thisIsStarted)
		{
			return;
		}
		
		// Add any initial Topics
		if (theInitialTopicSet != null)
		{
			// Initial topics are added with a null parent before the server connections load or
			// the concrete initialLoad runs, so initialLoad can already find them.
			addTopicsSupport(theInitialTopicSet, null);
		}
		
		theServerConnectionManager.initialLoad();

		try
		{
			// A failure in the concrete initialLoad closes the server connections, is logged and
			// is passed to the caller; the publisher stays not started.
			initialLoad();
		}
		catch (Throwable t)
		{
			theServerConnectionManager.close();
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "initialLoad", t);
			}
			throw new APIException("Exception in initialLoad method of Publisher '"+ this +"'", t);
		}
		
		try
		{
			theServerConnectionManager.connectToServers();
		}
		catch (Exception ex)
		{
			theServerConnectionManager.close();
			
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Failure connecting to servers", ex);
			}
			// Only the message text of the connection failure is passed on. The publisher stays
			// not started, because the flag is only set further down.
			throw new APIException(ex.getLocalizedMessage());
		}
		
		// The flag is set before the started event and the publisherStarted callback, so the
		// callback already sees isStarted() as true and can publish; publishMessage does nothing
		// while the flag is false. If publisherStarted then throws, the server connections are
		// closed, the topics removed and the flag cleared again.
		thisIsStarted = true;
		LOG.info(I18nUtils.getText("PUBLISHER_STARTED"), this);
		
		if (ServerEventManager.hasPublisherListeners())
		{
			ServerEventManager.notify(new PublisherStartedEvent(this));
		}
		
		// Inform the concrete Publisher
		try
		{
			publisherStarted();
		}
		catch (Throwable t)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "publisherStarted", t);
			}
			
			// publisherStarted() failed, so drop the server connections and the topics
			theServerConnectionManager.close();
			for (Topic topic : getTopics())
			{
				topic.remove();
			}
			thisIsStarted = false;
			throw new APIException("Exception in publisherStarted method of Publisher '"+ this +"'", t);
		}
	}
	
	/**
	 * Informs the extending class that it has been started.
	 * @throws APIException 
	 */
	protected abstract void publisherStarted() throws APIException;
	
	/**
	 * Determines if the Publisher is started (or not).
	 * @return true if Publisher is started, false otherwise
	 */
	protected boolean isStarted()
	{
		return thisIsStarted;
	}
	
	/**
	 * Asks the Publisher whether it is willing to be stopped.
	 * @return true if the Publisher is ok to be stopped, false otherwise
	 */
	protected abstract boolean isStoppable();
	
	/**
	 * Stops this Publisher if it {@link #isStoppable()}
	 * @throws APIException
	 */
	protected synchronized void stopPublisher() throws APIException
	{
		// Stopping a publisher that is not started does nothing and does not consult isStoppable.
		if (isStarted())
		{
			// Only force a subsequent stop if the isStoppable method
			// returns true.
			boolean stoppable = false;
			try
			{
				// An exception from isStoppable counts as false, so the stop is refused with an
				// APIException.
				stoppable = isStoppable();
			}
			catch (Throwable t)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "isStoppable", t);
				}
			}
			
			if (stoppable)
			{
				forceStopPublisher(false);
			}
			else
			{
				throw new APIException("Publisher can not be stopped");
			}
		}
	}
	
	/**
	 * Forces a stop of the Publisher.
	 * <p>
	 * All Topics for this Publisher are removed unless this is closedown.
	 * </p>
	 * 
	 * @param closedown if this is closedown, in which case Topics are not removed
	 */
	private void forceStopPublisher(boolean closedown)
	{
		// Order matters here: publisherStopping runs while the publisher still counts as started,
		// then connections close, topics are removed (unless this is closedown), the flag clears
		// and listeners hear of the stop, and only then do statistics end and publisherStopped
		// run. A throwing callback is logged and never halts the stop.
		if (isStarted())
		{
			try
			{
				publisherStopping();
			}
			catch (Throwable t)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "publisherStopping", t);
				}
			}
			
			// Drop server connections
			theServerConnectionManager.close();
			
			// On server closedown the topics are left in place; on a normal stop or removal every
			// topic owned by this publisher is removed.
			if (!closedown)
			{
				final List<Topic> topics = getTopics();
				for (Topic topic : topics)
				{
					topic.remove();
				}
			}
			
			thisIsStarted = false;
			LOG.info(I18nUtils.getText("PUBLISHER_STOPPED"), this);
			
			if (ServerEventManager.hasPublisherListeners())
			{
				ServerEventManager.notify(new PublisherStoppedEvent(this));
			}
			
			stopStatistics();
			
			try
			{
				publisherStopped();
			}
			catch (Throwable t)
			{
				if (LOG.isWarnEnabled())
				{
					LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "publisherStopped", t);
				}
			}
		}
	}
	
	/**
	 * Informs the Publisher that it is being stopped.
	 * @throws APIException
	 */
	protected abstract void publisherStopping() throws APIException;
	
	/**
	 * Informs the Publisher that it has been stopped.
	 * @throws APIException 
	 */
	protected abstract void publisherStopped() throws APIException;

	/**
	 * Forces a stop of the Publisher followed by its unregistration.
	 * @param closedown if this is closedown of the server
	 */
	final synchronized void removePublisher(boolean closedown)
	{
		// The closedown flag is passed through, so removal during server closedown keeps the
		// topics.
		forceStopPublisher(closedown);
		
		// The client group manager is closed and dropped; a later createClientGroup builds a new
		// one.
		if (theClientGroupManager != null)
		{
			theClientGroupManager.close();
			theClientGroupManager = null;
		}
		
		// Unregister before the listeners are notified
		PublisherManager.unregisterPublisher(this);
		
		LOG.info(I18nUtils.getText("PUBLISHER_REMOVED"), this);
		if (ServerEventManager.hasPublisherListeners())
		{
			ServerEventManager.notify(new PublisherUnregisteredEvent(this));
		}
		
		try
		{
			publisherRemoved();
		}
		catch (Throwable t)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "publisherRemoved", t);
			}
		}
	}
	
	/**
	 * Informs the Publisher that it has been removed from the Server.
	 * @throws APIException 
	 */
	protected abstract void publisherRemoved() throws APIException;

	/**
	 * Returns the name of the Publisher
	 * @return String
	 */
    public String getPublisherName()
    {
        return theName;
    }
    
    /**
     * Sets the name of the Publisher
     * @param name of Publisher
     */
    final void setPublisherName(String name)
    {
    	theName = name;
    }

    /**
     * Sets the config of the Publisher
     * @param config
     */
	final void setConfig(PublisherConfig config)
	{
		theConfig = config;
	}
	/**
	 * Returns the config of the Publisher
	 * @return PublisherConfig
	 */
	protected PublisherConfig getConfig()
	{
		return theConfig;
	}
	
	/**
	 * Sets the deployment directory of the Publisher
	 * @param deploymentDir
	 */
	final void setDeploymentDir(File deploymentDir)
	{
		theDeploymentDir = deploymentDir;
	}
	
	/**
	 * Deployment directory of the Publisher
	 * @return the deployment directory
	 */
	final File getDeploymentDir()
	{
		return theDeploymentDir;
	}
	
	/**
	 * Sets whether topic aliasing is used or not
	 * @param topicAliasing
	 */
	final void setTopicAliasing(boolean topicAliasing)
	{
		thisIsTopicAliasing = topicAliasing;
	}
	
	/**
	 * Set whether acknowledgements are automatically generated
	 * 
	 * @param autoAck
	 */
	final void setAutoAcknowledging(boolean autoAck)
	{
		thisIsAutoAcknowledging = autoAck;
	}
	
	/**
	 * Returns if topic aliasing is being used or not.
	 * @return true if Publisher uses topic aliasing.
	 */
	protected boolean isTopicAliasing()
	{
		return thisIsTopicAliasing;
	}
	
	/**
	 * Returns if acknowledgements are automatically generated or not
	 * @return true if automatic acknowledgements are on, false otherwise
	 */
	protected final boolean isAutoAcknowledging()
	{
		return thisIsAutoAcknowledging;
	}

	/**
	 * Gets the logger for this Publisher
	 * @return the LogWriter Object
	 */
	protected LogWriter getLogger()
	{
		return theLogWriter;
	}

	/**
	 * @return the level of the logger for this Publisher.
	 */
	protected Level getLogLevel()
	{
		return theLogWriter.getLevel();
	}
	
	/**
	 * Set the log writer
	 * @param logWriter
	 */
	protected void setLogger(LogWriter logWriter)
	{
		theLogWriter = logWriter;
	}

	/**
	 * Set the Log level
	 * @param logLevel
	 */
	protected void setLogLevel(Level logLevel)
	{
		theLogWriter.setLevel(logLevel);
		// The level is changed before this message, so whether the notice appears depends on the
		// new level. A null level throws NullPointerException at getName.
		theLogWriter.info("Log level changed to " + logLevel.getName() + " for Publisher " + getPublisherName());
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Fine" syslog output.
	 * If this method returns false, then logFine messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Fine level false other wise
	 */
	protected boolean isFineLogging()
	{
		return getLogger().isFineLogging();
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Finest" syslog output.
	 * If this method returns false, then logFinest messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Finest level false other wise
	 */
	protected boolean isFinestLogging()
	{
		return getLogger().isFinestLogging();
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Advice" syslog output.
	 * If this method returns false, then logAdvice messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Advice level false other wise
	 */
	protected boolean isAdviceLogging()
	{
		return getLogger().isAdviceLogging();
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Info" syslog output.
	 * If this method returns false, then logInfo messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Info level false other wise
	 */
	protected boolean isInfoLogging()
	{
		return getLogger().isInfoLogging();
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Warning" syslog output.
	 * If this method returns false, then warn messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Warning level false other wise
	 */
	protected boolean isWarningLogging()
	{
		return getLogger().isWarningLogging();
	}
	
	/**
	 * Determine if the current default Logger is currently logging "Severe" syslog output.
	 * If this method returns false, then severe messages will be discarded. 
	 * @return boolean true if the current default Logger logs at Severe level false other wise
	 */
	protected boolean isSevereLogging()
	{
		return getLogger().isSevereLogging();
	}
	
	/**
	 * Prefixes the message with the Publisher name
	 * @param message
	 * @return extended String message
	 */
	private String buildLogMessage(final String message)
	{
		// The extra 3 is the " : " separator: name "P1" and message "up" give "P1 : up", with
		// capacity 7. The name must be set before any logging call, as a null name or message
		// throws NullPointerException here.
		final StringBuilder finalMessage = new StringBuilder(message.length() + theName.length() + 3);
		finalMessage.append(theName);
		finalMessage.append(" : ");
		finalMessage.append(message);
		
		return finalMessage.toString();
	}

	/**
	 * Syslog "Fine" logging
	 * @param message
	 */
	protected void logFine(String message)
	{
		getLogger().fine(buildLogMessage(message));
	}

	/**
	 * Syslog "Info" logging
	 * @param message
	 */
	protected void logInfo(String message)
	{
		getLogger().info(buildLogMessage(message));
	}

	/**
	 * Syslog "Advice" logging 
	 * @param message
	 */
	protected void logAdvice(String message)
	{
		getLogger().advice(buildLogMessage(message));
	}

	/**
	 * Syslog "Warning" logging
	 * @param message
	 */
	protected void logWarning(String message)
	{
		getLogger().warning(buildLogMessage(message));
	}

	/**
	 * Syslog "Warning" logging of a message and a stacktrace
	 * @param message
	 * @param t
	 */
	protected void logWarning(String message, Throwable t)
	{
		getLogger().warning(buildLogMessage(message), t);
	}
	
	/**
	 * Syslog "Severe" logging
	 * @param message
	 */
	protected void logSevere(String message)
	{
		getLogger().severe(buildLogMessage(message));
	}

	/**
	 * Syslog "Severe" logging of a message and a stacktrace
	 * @param message
	 * @param t
	 */
	protected void logSevere(String message, Throwable t)
	{
		getLogger().severe(buildLogMessage(message), t);
	}
	
    // --- Topic methods ---
    
    /**
     * Returns a topic by its hierarchical name. If there are no topics
     * with a matching name it returns <code>null</code>
     * @param topicName hierarchical name denoting a topic
     * 
     * @return Topic
     */
    protected Topic getTopic(String topicName)
    {
    	return theTopicManager.getTopic(topicName);
    }
    
    /**
     * Sets the initial TopicSet
     * @param topicSet
     */
    final void setInitialTopicSet(TopicSet topicSet)
    {
    	theInitialTopicSet = topicSet;
    }
    
    /**
     * Gets the initial TopicSet that was sent to the Publisher
     * @return initial TopicSet
     */
    protected TopicSet getInitialTopicSet()
    {
    	return theInitialTopicSet;
    }

    /**
     * Returns a List of all <code>Topic</code> objects at the Server that are owned
     * by this Publisher
     * @return List
     */
    protected List<Topic> getTopics()
    {
    	return theTopicManager.getTopics();
    }
    
    /**
     * Returns the number of Topic objects at the Server owned by this Publisher 
     * @return int
     */
    protected int getNumberOfTopics()
    {
    	return theTopicManager.getNumberOfTopics();
    }
    
    /**
	 * Called while the Publisher is being started, allowing it to perform any load tasks.
	 * @throws APIException 
	 */
	protected abstract void initialLoad() throws APIException;
	

	/**
	 * Informs the concrete Publisher class that the system is now up and running.
	 */
	protected abstract void systemStarted();

	/**
	 * @param subscriber
	 * @throws APIException 
	 */
	final void handleSubscription(Subscriber subscriber) throws APIException
	{
		final Client client = (Client) subscriber.getClient();
		final TopicImpl topic = (TopicImpl) subscriber.getTopic();
		
		// A topic that is already removed gets neither a load message nor the subscription
		// callback, and the client is not counted.
		if (topic.getStatus() == TopicStatus.REMOVED)
		{
			return;
		}
		
		boolean loaded = false;
		// Child list and command topics send their own load message
		if (topic.hasData())
		{
			TopicDataImpl data = (TopicDataImpl) topic.getData();
			if (data.isChildList() || data.isCommand())
			{
				client.send(data.getLoadMessage(client));
				loaded = true;
			}
		}
		
		if (!loaded)
		{
			if (theTopicLoaders.hasTopicLoaders())
			{
				TopicLoader loader = theTopicLoaders.getTopicLoader(topic.getName());
				if (loader != null)
				{
					loaded = loader.load(client, topic);
				}
			}
		}
		
		try
		{
			if (LOG.isTraceEnabled())
			{
				LOG.trace("Subscription by: [{}] to: [{}] loaded: [{}]", client, topic, loaded);
			}

			// Unlike the other callbacks, a failure in subscription is rethrown to the caller as
			// an APIException instead of only being logged.
			subscription(client, topic, loaded);
			if (isStatisticsEnabled())
			{
				// The client is counted only after the subscription callback returns normally, so
				// a subscription whose callback throws is never counted.
				addClientRef(client, topic);
			}
		}
		catch (Throwable t)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "subscription", t);
			}
			throw new APIException("Exception in Publisher '" + this + "' subscription method", t);
		}
	}
	
	private void addClientRef(Client client, TopicImpl topic)
	{
		final ClientImpl impl = (ClientImpl) client;
		final String clientId = impl.getClientID();
		
		// The lock comes from the client and is keyed by this publisher's name. Subscriptions of
		// one client to different publishers therefore do not contend, while two concurrent
		// subscriptions of the same client to this publisher cannot both find no entry and count
		// the client twice.
		final Object clientLevelLock = impl.getPublisherStatisticsLock(theName);
		
		// Per-client lock so concurrent subscriptions of the same client
		// do not count the client twice
		synchronized (clientLevelLock)
		{
			final Set<Topic> topics = theSubscribedClients.get(clientId);
			if (topics == null)
			{
				// Client went from zero to 1 subscription
				final Set<Topic> newTopics = Collections.newSetFromMap(new IdentityHashMap<Topic, Boolean>(5));
				newTopics.add(topic);
				theSubscribedClients.put(clientId, newTopics);
				
				if (theStatistics != null)
				{
					theStatistics.logClientAdded();
				}
			}
			else
			{
				topics.add(topic);
			}
		}
	}
	
	/**
	 * Remove the client topic ref. If we're forcing, we assume the client has disconnected
	 * and we can remove it no matter what.
	 * @param client
	 * @param topic
	 * @param force
	 */
	private void removeClientRef(Client client, Topic topic, boolean force)
	{
		final ClientImpl impl = (ClientImpl) client;
		final String clientId = impl.getClientID();
		
		final Object clientLevelLock = impl.getPublisherStatisticsLock(theName);
		
		synchronized (clientLevelLock)
		{
			final Set<Topic> topics = theSubscribedClients.get(clientId);
			
			if (topics != null)
			{
				if (force)
				{
					// A forced removal drops the whole entry, whatever topics remain in it.
					// Because it only acts when an entry exists, repeated forced calls for the
					// same client count it as removed once.
					theSubscribedClients.remove(clientId);
					
					// The client is only counted as removed if it was still recorded
					if (theStatistics != null)
					{
						theStatistics.logClientRemoved();
					}
				}
				else
				{
					if (topics.remove(topic))
					{
						// Last reference gone?
						if (topics.isEmpty())
						{
							theSubscribedClients.remove(clientId);
							if (theStatistics != null)
							{
								theStatistics.logClientRemoved();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * @param client
	 * @param topic
	 */
	final void handleUnsubscription(Client client, Topic topic)
	{
		if (isStatisticsEnabled())
		{
			removeClientRef(client, topic, false);
		}
		
		// Remove the client
		if (!client.isConnected())
		{
			// This runs whether or not statistics are enabled. With statistics off no entries are
			// added and the map was cleared when they stopped, so the lookup finds nothing to
			// remove.
			removeClientRef(client, topic, true);
		}
		
		// The statistics bookkeeping above happens before this check, so a removed topic still
		// releases its client references; only the unsubscription callback is skipped.
		if (topic.getStatus() == TopicStatus.REMOVED)
		{
			return;
		}
		
		try
		{
			unsubscription(client, topic);
		}
		catch (Throwable t)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "unsubscription", t);
			}
		}
	}
	
	/**
	 * Inform the Publisher that a client has subscribed to the Topic.
	 * @param client
	 * @param topic
	 * @param loaded true if the Topic has been loaded and false otherwise
	 * @throws APIException 
	 */
	protected abstract void subscription(Client client, Topic topic, boolean loaded) throws APIException;

	/**
	 * Inform the Publisher that the subscription has been removed.
	 * @param client
	 * @param topic
	 * @throws APIException 
	 */
	protected abstract void unsubscription(Client client, Topic topic) throws APIException;

	/**
	 * Inform the Publisher that a client has sent a request to be sent the current state
	 * of a Topic of interest.
	 * @param client
	 * @param topic
	 * @param headers (may be null)
	 * @return TopicMessage to send in response to Client state request
	 * @throws APIException 
	 */
	protected abstract TopicMessage fetchForClient(Client client, Topic topic, List<String> headers) throws APIException;
	
	/**
	 * Send Fetch reply message to the client
	 * @param client
	 * @param message
	 * @param ackHeaders headers of the reply
	 * @return true if successfully added to client send queue, false otherwise
	 * @throws APIException if message is not a Topic Load message
	 */
	protected final boolean sendFetchReply(Client client, TopicMessage message, List<String> ackHeaders) throws APIException
	{
		// Only topic load messages may be sent as fetch replies; anything else is rejected with an
		// APIException.
		if (message.isTopicLoad())
		{
			final FetchReplyMessage fetchReply = new FetchReplyMessage(message, ackHeaders);
			
			// The reply is queued at normal priority, and the result reports whether it was
			// queued.
			return ((ClientImpl) client).sendMessage(fetchReply, MessagePriority.NORMAL);
		}
		else
		{
			throw new APIException("Client " + client + " requested state of Topic " + this 
			+ " but Publisher " + getPublisherName()
			+ " returned a message which is not a Topic Load");
		}		
	}
	
	/**
	 * Inform the Publisher that a message has been recieved from a Client
	 * and either forward the message to the concrete subscriber implementation or
	 * send it to a listener (if one is registered).
	 * @param message
	 * @param client
	 */
	final void receiveMessageFromClient(final TopicMessage message, Client client)
	{
		// Statistics are logged before the listeners run, so a message consumed by a listener is
		// still counted.
		if (isStatisticsEnabled())
		{
			theStatistics.logMessageFromClient(message);
		}
		
		// The field is read once into a local because removeTopicListener may set it to null at
		// any time; this method is not synchronized.
		final TopicListeners listeners = theClientTopicListeners;
		if (listeners != null)
		{
			// Listening for client messages
			if (listeners.notifyListeners(client, message))
			{
				// A listener that reports the message as handled stops it here, and
				// messageFromClient is then not called.
				return;
			}
		}
		
		try
		{
			messageFromClient(message, client);
		}
		catch (Throwable t)
		{
			if  (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "messageFromClient", t);
			}
		}
	}
	
	/**
	 * Inform the Publisher upon receiving a message from the Client.
	 * @param message
	 * @param client
	 * @throws APIException 
	 */
	protected abstract void messageFromClient(TopicMessage message, Client client) throws APIException;
	
	/**
	 * Inform the Publisher that a message has been recieved from a EventPublisher.
	 * The message is forwarded to the concrete subscriber implementation or
	 * sent to a listener (if one is registered).
	 * @param eventPublisher
	 * @param message
	 */
	final void receiveMessageFromEventPublisher(final EventConnection eventPublisher, final TopicMessage message)
	{
		if (isStatisticsEnabled())
		{
			theStatistics.logMessageFromSource(message);
		}
		// Read once into a local for the same reason as for client messages, since
		// removeTopicListener may clear the field concurrently.
		final TopicListeners listeners = theEventTopicListeners;
		if (listeners != null)
		{
			// Listening for messages from Event Publishers
			if (listeners.notifyListeners(eventPublisher, message))
			{
				return;
			}
		}
		
		try 
		{
			messageFromEventPublisher(eventPublisher, message);
		}
		catch (Throwable t)
		{
			if  (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), this, "messageFromEventPublisher", t);
			}
		}
	}

	/**
	 * Inform the subscriber that a message has been received from the EventPublisher.
	 * @param eventPublisher
	 * @param message
	 * @throws APIException 
	 */
	protected abstract void messageFromEventPublisher(EventConnection eventPublisher, 
							TopicMessage message) throws APIException;

	/**
	 * Add a connection to another Server.
	 * @param name
	 * @param host
	 * @param port
	 * @return PublisherServerConnection object
	 * @throws APIException
	 */
	protected PublisherServerConnection addServerConnection(String name, String host, int port) throws APIException
	{
		return theServerConnectionManager.addServerConnection(name, new TCPServerDetailsImpl(host, port));
	}
	
	/**
	 * Add a connection to another Server.
	 * @param name
	 * @param serverDetails
	 * @return PublisherServerConnection object
	 * @throws APIException
	 */
	protected PublisherServerConnection addServerConnection(String name, ServerDetails serverDetails) throws APIException
	{
		return theServerConnectionManager.addServerConnection(name, serverDetails);
	}

	/**
	 * Determine if there is a server connection to the specified server
	 * @param serverName
	 * @return boolean true if there is a connection to the specified server, false otherwise
	 */
	protected boolean hasServerConnection(String serverName)
	{
		return theServerConnectionManager.hasServerConnection(serverName);
	}

	/**
	 * Return a server connection to the specified server
	 * @param serverName
	 * @return PublisherServerConnection object
	 */
	protected PublisherServerConnection getServerConnection(String serverName)
	{
		return theServerConnectionManager.getServerConnection(serverName);
	}

	/**
	 * Remove a server connection to the specified server
	 * @param serverName
	 * @return true if the connection was removed, false otherwise
	 */
	protected boolean removeServerConnection(String serverName)
	{
		return theServerConnectionManager.removeServerConnection(serverName);
	}
	
	/**
	 * Returns a list of Server connections established by the Publisher.
	 * @return List of PublisherServerConnection
	 */
	protected List<PublisherServerConnection> getServerConnections()
	{
		return theServerConnectionManager.getServerConnections();
	}

// --- Topic Loaders ---
	
	/**
	 * Adds the supplied TopicLoader to the Publisher using the
	 * supplied pattern matching set of Topic names.
	 * @param topicLoader to add
	 * @param topicPattern denoting what Topics are associated with the supplied TopicLoader
	 * @throws TopicInvalidException 
	 */
	protected void addTopicLoader(TopicLoader topicLoader, String topicPattern) throws TopicInvalidException
	{
		theTopicLoaders.addTopicLoader(topicLoader, topicPattern);
	}
	
	/** 
	 * Removes the supplied TopicLoader from the Publisher.
	 * @param topicLoader
	 * @return true if the TopicLoader was present and removed, false otherwise
	 */
	protected boolean removeTopicLoader(TopicLoader topicLoader)
	{
		return theTopicLoaders.removeTopicLoader(topicLoader);
	}
	
	/**
	 * 
	 * @param topicName hierarchic name of Topic
	 * @return TopicLoader handling the specified Topic, null if none match
	 */
	protected TopicLoader getTopicLoader(String topicName)
	{
		return theTopicLoaders.getTopicLoader(topicName);
	}
	
	/**
	 * Notifies the Publisher of a console log level change.
	 * @param logLevel
	 * @throws APIException
	 * @deprecated
	 */
	@Deprecated
	protected abstract void consoleLogLevelChange(Level logLevel) throws APIException;
	
// =============== Client access ==================

	protected List<TopicClient> getClients(Topic topic)
	{
		return topic.getClients();
	}
	
	protected void subscribeClients(Topic topic, boolean all)
	{
		for(Client client : ClientManagerInstance.INSTANCE.getClients())
		{
			// This subscribes every client known to the ClientManager, not only those already
			// using this publisher.
			client.subscribe(topic, all);
		}
	}
	
	protected ClientGroup createClientGroup(String name) throws APIException
	{
		// Double-checked creation: the field is volatile, so a manager built under the lock is
		// visible to threads that read it without locking.
		if (theClientGroupManager == null)
		{
			synchronized(this)
			{
				if (theClientGroupManager == null)
				{
					theClientGroupManager = new ClientGroupManager();
				}
			}
		}
		
		final ClientGroupImpl group = new ClientGroupImpl(name, this);
		
		theClientGroupManager.addGroup(group);
		
		return group;
	}
	
	protected ClientGroup getClientGroup(String name)
	{
		ClientGroup group = null;
		
		// Without a manager no group exists, so lookup gives null and removal gives false.
		if (theClientGroupManager != null)
		{
			group = theClientGroupManager.getGroup(name);
		}
		
		return group;
	}
	
	protected boolean removeClientGroup(String name)
	{
		boolean removed = false;
		
		if (theClientGroupManager != null)
		{
			removed = theClientGroupManager.removeGroup(name);
		}
		
		return removed;
	}
	
	/**
	 * Lookup Client Groups that client belongs to
	 * @param client
	 * @return List of groups client belongs to (as a list of group names)
	 */
	protected List<String> getClientGroupMembership(TopicClient client)
	{
		List<String> groups;
		// If no group was ever created, membership is an empty list, never null.
		if (theClientGroupManager != null)
		{
			groups = theClientGroupManager.clientInWhichGroups(client);
		}
		else
		{
			groups = Collections.emptyList();
		}
		
		return groups;
	}
	
	/**
	 * Messages received from a connected server are forwarded here to be
	 * sent on to a listener or the Publisher.
	 * @param message
	 * @param server
	 */
	final void receiveMessageFromServer(TopicMessage message, ServerConnection server)
	{
		// Messages from servers are not counted in statistics here, unlike those from clients and
		// event publishers. The field is read once into a local, as removeTopicListener may clear
		// it concurrently.
		final TopicListeners listeners = theServerTopicListeners;
		if (listeners != null)
		{
			// Listening for messages from Servers
			if (listeners.notifyListeners(server, message))
			{
				// A listener that handles the message keeps it from reaching messageFromServer.
				return;
			}
		}
		
		try
		{
			messageFromServer(server, message);
		}
		catch (Throwable t)
		{
			if (LOG.isWarnEnabled())
			{
				LOG.warn(I18nUtils.getText("PUBLISHER_EXCEPTION_IN_METHOD"), getPublisherName(), "messageFromServer", t);
			}
		}
	}
	
	/**
	 * Inform the Publisher upon receiving a message from the Server.
	 * @param source
	 * @param message
	 * @throws APIException 
	 */
	protected abstract void messageFromServer(ServerConnection source, TopicMessage message) throws APIException;
	
	/**
	 * Notify Publisher when a Topic status changes.
	 * @param server
	 * @param probe
	 * @param status
	 */
	protected abstract void serverTopicStatusChanged(ServerConnection server, String probe, TopicStatus status);
	
	/**
	 * Informs the Publisher when it has connected to a Server
	 * @param server
	 */
	protected abstract void serverConnected(ServerConnection server);

	/**
	 * Informs the Publisher when it has failed to connect to a Server due to incorrect credentials
	 * provided.
	 * @param server to which connection was to be made
	 * @param credentials that were rejected by the remote server
	 */
	protected abstract void serverRejectedCredentials(ServerConnection server, Credentials credentials);
	
	/**
	 * Informs the Publisher when it has disconnected from a Server
	 * @param server
	 */
	protected abstract void serverDisconnected(ServerConnection server);
	
	/**
	 * Publishers are equal if they have the same (non-null) name
	 * @param obj
	 * @return true if the objects match, false otherwise
	 */
	@Override
	public final boolean equals(Object obj)
	{
		boolean match = false;
		
		// Only the name decides equality, so an unnamed publisher equals nothing, itself included,
		// and two distinct publishers with the same name are equal.
		if (obj != null && obj instanceof BasePublisher)
		{
			final BasePublisher publisher = (BasePublisher) obj;
			
			final String id = publisher.getPublisherName();
			if (id != null && id.equals(getPublisherName()))
			{
				match = true;
			}
		}
		
		return match;
	}
	
	/**
	 * Hash of the Publisher name, or the superclass hash code if there is no name
	 * @return hash code
	 */
	@Override
	public final int hashCode()
	{
		// Falls back to the identity hash while unnamed; naming the publisher after it is stored
		// in a hash-based collection changes its hash code.
		if (theName != null)
		{
			return theName.hashCode();
		}
		else
		{
			return super.hashCode();
		}
	}
	
	/**
	 * 
	 * @return name of Publisher
	 */
	@Override
	public final String toString()
	{
		// Returns null until the name is set; log messages in this class use it to identify the
		// publisher.
		return getPublisherName();
	}
}
