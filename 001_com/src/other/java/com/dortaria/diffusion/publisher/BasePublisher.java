package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.PublisherStatistics;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroupManager;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.logs.ServerDuplicateLogFilter;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.properties.LogProperties;
import com.dortaria.diffusion.properties.PublishersProperties;
import com.dortaria.diffusion.publisher.events.ClientEvent;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

/**
 * Base class holding the common publisher functionality: topics,
 * client listeners, server connections, topic loaders and client groups.
 *
 */
public abstract class BasePublisher implements ServerConnectionListener {

    /**
     * The publisher ID.
     */
    private String thePublisherID=null;

    /**
     * The Publisher name.
     */
    private String theName=null;

    /**
     * The controller of the publisher.
     */
    private PublisherController theController;

    /**
     * The Client Event Notifier.
     */
    private ClientEventNotifier theClientEventNotifier;

    /**
     * The statistics logger.
     */
    private final PublisherStatisticsImpl theStatistics;

    /**
     * A flag that shows whether statistics are logged.
     */
    private final boolean thisIsLoggingStatistics;

    /**
     * Initial set of topics to be added to the publisher.
     */
    private TopicSet theInitialTopicSet = null;

    /**
     * The TopicManager for this Publisher.
     */
    private PublisherTopicManager theTopicManager;

    /**
     * Flag to indicate whether this Publisher is external to the server.
     */
    private boolean thisIsExternal=false;

    /**
     * Target log for this publisher.
     */
    private LogWriter theLogger;

    /**
     * Flag to indicate whether this Publisher is started or not.
     */
    private boolean thisIsStarted=false;

    /**
     * Server connection manager for this publisher.
     */
    private ServerConnectionManager  theServerConnectionManager=null;

    /**
     * The client group manager for this publisher.
     */
    private volatile ClientGroupManager theClientGroupManager=null;

    /**
     * Whether Topic Aliasing is enabled for this Publisher.
     */
    private boolean thisIsTopicAliasing = false;

    /**
     * Minimal Constructor.
     */
    protected BasePublisher() {
        // The logger is named from the concrete subclass and gets its own console handler,
        // filtered by ServerDuplicateLogFilter.
        theLogger = Logs.createLogger(getClass());

        ConsoleHandler logHandler
            = ServerLogProvider.createConsoleHandler();
        logHandler.setFilter(new ServerDuplicateLogFilter());
        theLogger.addHandler(logHandler);
        // createTopicManager is package-private and can be overridden within the package. It runs
        // here, inside the base constructor, so an override sees subclass fields still unset.
        theTopicManager = createTopicManager();
        // The flag is read once. theStatistics is non-null exactly when it is true, so every use
        // of theStatistics is guarded by thisIsLoggingStatistics.
        thisIsLoggingStatistics = LogProperties.isStatisticsEnabled();
        if (thisIsLoggingStatistics) {
            theStatistics = new PublisherStatisticsImpl(this);
        } else {
            theStatistics = null;
        }
        theController = new PublisherController(this);
        theServerConnectionManager = new ServerConnectionManager(this);
    }

    PublisherTopicManager createTopicManager()
    {
        return new PublisherTopicManager(this);
    }

    /* --------------------------------------------------------------------
     *
     * Publisher internal methods
     */
    protected synchronized void
        addClientListener(ClientListener listener) {
        // The notifier and its thread are created lazily on the first listener. The method is
        // synchronized, so two concurrent first adds make only one notifier.
        if (theClientEventNotifier==null) {
            // first time
            try {
                theClientEventNotifier = new ClientEventNotifier(this);
                theClientEventNotifier.start();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        theClientEventNotifier.addListener(listener);
    }

    protected synchronized void
         removeClientListener(ClientListener listener) {
        // When the last listener goes, the notifier thread is stopped and dropped. A later
        // addClientListener builds a new one.
        if (theClientEventNotifier!=null) {
            theClientEventNotifier.removeListener(listener);
            if (!theClientEventNotifier.hasListeners()) {
                theClientEventNotifier.close();
                theClientEventNotifier = null;
            }
        }
    }

    /* --------------------------------------------------------------------
     *
     * Publisher internal methods
     */
    final PublisherController getController() {
        return theController;
    }

    /* --------------------------------------------------------------------
     *
     * Statistics methods
     */
    protected PublisherStatistics getStatistics() {
        // Null when statistics logging is disabled.
        return theStatistics;
    }

    /* --------------------------------------------------------------------
     *
     * Topic methods
     */
    /**
     * Add a topic to the Publisher's topic tree.
     * @param theName The topic name
     * @param theParent The parent node, may be null.
     * @param theData The topic data, may be null.
     * @param theAttachment An optional attachment associated to the topic.
     * @return The Topic created for this name/data.
     * @throws TopicInvalidException if the topic already exists.
     */
    protected final Topic addTopic(String theName, TopicTreeNode theParent,
        TopicData theData,
        Object theAttachment) throws TopicInvalidException {

        return theTopicManager.addTopic(theName,
               theParent,theData,theAttachment);
    }

    /**
     * Add a set of topics to the Publisher's topic root node.
     * @param theTopics The TopicSet of topics to be added.
     * @param theRootNode the root node in which the topics will be added.
     * @throws TopicInvalidException if the topic already exists.
     */
    protected void addTopics(TopicSet theTopics, TopicTreeNode theRootNode) throws TopicInvalidException {
        theTopicManager.addTopics(theTopics,theRootNode);
    }

    /**
     * Remove a topic from the publisher topic tree.
     * @param theTopicName The fully qualified topic name.
     * @return true if the topic was removed, false otherwise (didn't exist)
     */
    protected boolean removeTopic(String theTopicName) {
        return theTopicManager.removeTopic(theTopicName);
    }

    /**
     * A single topic has been removed from the topic tree; delete it
     * from the topic manager.
     *
     * @param theHierarchicName The hierarchic name of the topic just removed.
     */
    final void
        removeTopicFromPublisher(String theHierarchicName) {
        theTopicManager.deleteTopic(theHierarchicName);
    }

    /**
     * Remove multiple topics at once.
     * @param theTopics The set of topics to remove.
     * @return The set of topics removed.
     */
    protected TopicSet removeTopics(TopicSet theTopics) {
        return theTopicManager.removeTopics(theTopics);
    }

    /**
     * Publish a message to all subscribed clients.
     * @param theMessage the message to be sent.
     * @throws com.dortaria.diffusion.api.APIException if there is
     * a problem publishing the message.
     */
    protected void publishMessage(TopicMessage theMessage)
            throws APIException {
        // A null exclusion means every subscriber of the topic receives the message.
        publishMessage(theMessage,null);
    }

    protected void
        publishExclusiveMessage( final TopicMessage theMessage,
                                 final TopicClient theClient)
                                     throws APIException {

        // theClient is passed as the excluded client of the private overload. A null there would
        // mean no exclusion, so it is rejected here instead.
        if (theClient==null) {
            throw new APIException("No client specified");
        }
        publishMessage(theMessage,theClient);
    }

    /**
     * Publish a message to all subscribed clients whilst excluding
     * the sending client.
     * @param theMessage The topic message to publish.
     * @param theExcludeClient the client that is not to be sent to.
     * @throws com.dortaria.diffusion.api.APIException If something
     * goes wrong during publish.
     */
    private void publishMessage(final TopicMessage theMessage,
        final TopicClient theExcludeClient) throws APIException {

        // A null message, or a publisher not started or already stopped, makes this a silent no-op
        // rather than an error.
        if ((theMessage!=null) && isStarted()) {
            if (theMessage.isAckRequired()) {
                // A message timeout of zero or less falls back to the publisher-wide ack timeout.
                // Both casts require the concrete subclass to implement Publisher and AckListener,
                // otherwise a ClassCastException is thrown.
                long timeout = theMessage.getAckTimeout();
                if (timeout <= 0) {
                    timeout = ((Publisher) this).getAckTimeout();
                }
                AckManager.createAck(theMessage.getAckId(),
                        (AckListener) this, timeout);
            }
            ((TopicMessageImpl)theMessage).encode();

            final String theTopicName = theMessage.getTopicName();
            // getTopic returns null for an unknown name. Any topic that is not a PublisherTopic
            // fails the cast.
            final PublisherTopic theTopic
                = (PublisherTopic)getTopic(theTopicName);

            if (theTopic==null) {
                throw new APIException("Unknown topic "+theTopicName);
            }

            theTopic.publishMessage(theMessage, theExcludeClient);
        }
    }

    final void logOutboundMessage( TopicMessage theMessage,
                                   int theNumberTimesSent ) {
        // theStatistics is null unless statistics logging is enabled.
        if (thisIsLoggingStatistics) {
            theStatistics.logOutboundMessage(
                                 theMessage, theNumberTimesSent);
        }
    }

    /**
     * Start the Publisher
     * @throws com.dortaria.diffusion.api.APIException If something
     * goes wrong during the start (going to remote server).
     */
    protected synchronized void startPublisher() throws APIException {
        // Starting a publisher that is already running is a no-op.
        if (thisIsStarted) {
            return;
        }

        // Pools are set up first, so a buffer size conflict aborts the start before any topic or
        // connection exists.
        loadBufferPools();

        // Add the initial topics (if any) to the topic root
        if (theInitialTopicSet != null) {
            // A null parent places the initial topics under the topic root.
            addTopics(theInitialTopicSet,null);
        }

        // Handle various connection objects the Publisher can have
        theServerConnectionManager.initialLoad();

        // Tell the Publisher the Publisher has loaded
        try {
            // The subclass initialLoad runs once the initial topics and connection objects are in
            // place but before any server is connected. On failure the connections are closed and
            // the publisher is not marked started.
            initialLoad();
        } catch (Throwable ex) {
            theServerConnectionManager.close();
            for (Topic t : getTopics()) {
                t.remove();
            }
            theLogger.warning("Exception caught in Publisher '"+this+"' in initialLoad method",ex);
            throw new APIException("Exception in initialLoad method of Publisher '"+this+"'",ex);
        }

        // Time the statistics
        if (thisIsLoggingStatistics) {
            theStatistics.startTiming();
        }

        // Now connect to any server defined in an interface
        try {
            theServerConnectionManager.connectToServers();
        } catch (Exception ex) {
            theServerConnectionManager.close();
            // The cause is logged only when fine logging is on. The APIException carries just its
            // message.
            if (theLogger.isFineLogging()) {
                theLogger.fine("Failure connecting to servers", ex);
            }
            throw new APIException(ex.getLocalizedMessage());
        }

        // It's started
        thisIsStarted = true;

        // thisIsStarted is set before publisherStarted runs, so publishMessage and non-control
        // client events already work inside that callback.
        getLogger().info("Started Publisher '"+this+"'");

        // Call started method
        try {
            publisherStarted();
        } catch (Throwable ex) {
            theLogger.warning("Exception caught in Publisher '"+this+"' in publisherStarted method",ex);
            theServerConnectionManager.close();
            for (Topic t : getTopics()) {
                t.remove();
            }
            thisIsStarted = false;
            throw new APIException("Exception in publisherStarted method of Publisher '"+this+"'",ex);
        }
    }

    /**
     * The publisher properties define buffer pools that should exist or be
     * created when the Publisher is started.  One Publisher can use
     * a buffer pool that is used by another Publisher by specifying the
     * same name in its configuration.
     * @throws APIException if an existing pool has a different buffer size
     */
    private void loadBufferPools()
        throws APIException {

        final String id = getPublisherID();
        final Set<String> names = PublishersProperties.
                                      getPublisherBufferPools(id);

        for (String s : names) {
            final int size = PublishersProperties.
                                 getPublisherBufferPoolBufferSize(id,s);
            BufferPool pool = Buffers.getPool(s);

            // Pools are shared across publishers by name. Example: if pool p already exists with
            // buffer size 1024 and this publisher declares p with 2048, the start fails; declaring
            // 1024 reuses it with a warning. Core size and retention are applied only when the
            // pool is created here, so a reused pool keeps its creator's settings.
            if (pool!=null) {
                if (size != pool.getBufferSize()) {
                    throw new APIException("Buffer Pool '"
                        +s
                        +"' declared for Publisher '"
                        +getPublisherName()
                        +"' already exists with a buffer size of "
                        +pool.getBufferSize()
                        +" but requested buffer size is "
                        +size);
                } else {
                    getLogger().warning(
                        "Publisher '"
                        +this
                        +"' specifies existing Buffer Pool '"
                        +s+"'");
                }
            } else {
                pool = Buffers.createPool(s,size);
                pool.setCoreSize(
                    PublishersProperties.getPublisherBufferPoolCoreSize(
                        id,s));
                pool.setRetention(
                    PublishersProperties.getPublisherBufferPoolRetention(
                        id,s));
                getLogger().info(
                    "Publisher '"
                    +this
                    +"' Buffer Pool '"
                    +s+"' created");
            }

        }
    }

    /**
     * The Publisher has loaded and been started.
     * <br>
     * This method is called at the end of startPublisher, after the
     * server connections have been made.
     * @throws com.dortaria.diffusion.api.APIException Any problem at
     * start up.
     */
    protected abstract void publisherStarted() throws APIException;

    /**
     * Is the publisher currently up and running?
     * @return true if the publisher is running
     */
    protected boolean isStarted() {
        return thisIsStarted;
    }

    /**
     * Can the Publisher be stopped?
     * <p>Utility method that tells Diffusion it is safe to stop
     * the Publisher.
     * <br>If it returns false and Diffusion has asked it to stop
     * it must eventually call the stopPublisher method
     * when it knows it is really safe to do so.
     * @return true if the Publisher can be safely stopped immediately.
     */
    protected abstract boolean isStoppable();

    /**
     * Ask this Publisher to stop.
     * <br>
     * The Publisher is only stopped if isStoppable returns true.
     * @throws com.dortaria.diffusion.api.APIException if the
     * Publisher can not be stopped.
     */
    protected void stopPublisher() throws APIException {
        // Stopping a publisher that is not started is a no-op and never consults isStoppable.
        if (isStarted()) {
            boolean isStoppable = false;
            try {
                // An exception from isStoppable is logged and treated as false, so the stop is
                // refused.
                isStoppable = isStoppable();
            } catch (Throwable ex) {
                theLogger.warning("Exception caught in Publisher '"+this+"' in isStoppable method",ex);
            }

            if (!isStoppable) {
                throw new APIException("Publisher can not be stopped");
            }
            forceStopPublisher();
        }
    }

    /**
     * Stop the Publisher unconditionally.
     */
    private void forceStopPublisher() {
        if (isStarted()) {
            // Stop statistics timing
            if (thisIsLoggingStatistics) {
                theStatistics.stopTiming();
            }

            // Publisher stopping method
            try {
                // The subclass is told it is stopping while its topics and server connections
                // still exist. An exception here is logged and the stop continues.
                publisherStopping();
            } catch (Throwable ex) {
                getLogger().warning("Exception caught in publisher "+getPublisherName()+" in publisherStopping method",ex);
            }

            // Close server connections and remove all remaining topics.
            theServerConnectionManager.close();
            // Every topic still in the tree is removed, so the publisher holds none once stopped.
            for (Topic t : getTopics()) {
                t.remove();
            }

            // Cleared before publisherStopped, so publishMessage called from that callback does
            // nothing and only control client events are still queued.
            thisIsStarted = false;

            // Can't call any method that uses the topic tree after
            // this point as the topic tree has been invalidated by
            // removing all the topics

            getLogger().info("Stopped Publisher '"+this+"'");

            // Publisher stopped method
            try {
                publisherStopped();
            } catch (Throwable ex) {
                getLogger().warning("Exception caught in publisher "+getPublisherName()+" in publisherStopped method",ex);
            }

            // The notifier is closed last so control events raised during the stop callbacks can
            // still be queued. A later addClientListener starts a fresh notifier.
            if (theClientEventNotifier!=null) {
                theClientEventNotifier.close();
                theClientEventNotifier = null;
            }
       }
    }

    /**
     * Called when the Publisher is about to stop.
     */
    protected abstract void publisherStopping() throws APIException;

    /**
     * Called after the Publisher has been stopped and its topics removed.
     */
    protected abstract void publisherStopped() throws APIException;

    /**
     * Remove a publisher from the system.
     * <p>This stops it and removes it from the PublisherManager etc.
     */
    final void removePublisher() {
        // Removal ignores isStoppable and stops the publisher unconditionally. Only then are its
        // client groups dropped and the publisher unregistered.
        forceStopPublisher();
        if (theClientGroupManager!=null) {
            theClientGroupManager.close();
            theClientGroupManager = null;
        }
        PublisherManager.unregisterPublisher(this);
        getLogger().info("Removed Publisher '"+this+"'");
        // Publisher removed method
        try {
            publisherRemoved();
        } catch (Throwable ex) {
            getLogger().warning(
                "Exception caught in Publisher '"+
                getPublisherName()+
                "' in publisherRemoved method",ex);
        }
    }

    /**
     * This is called when the Publisher is removed from the manager.
     */
    protected abstract void publisherRemoved() throws APIException;

    /**
     * Get the Publisher's name.
     * @return the name of this publisher.
     */
    public String getPublisherName() {
        return theName;
    }

    final void setPublisherName(String theName) {
        this.theName = theName;
    }

    protected String getPublisherID() {
        return thePublisherID;
    }

    final void setPublisherID(String theNewID) {
        thePublisherID = theNewID;
    }

    final void setTopicAliasing(boolean theValue) {
        thisIsTopicAliasing = theValue;
    }

    protected boolean isTopicAliasing() {
        return thisIsTopicAliasing;
    }

    /**
     * Get the publisher's logger.
     * @return The publisher's logger.
     */
    protected LogWriter getLogger() {
        return theLogger;
    }

    /**
     * Set the publisher log level.
     * @param theLevel New log level.
     */
    protected void setLogLevel(Level theLevel) {
        theLogger.setLevel(theLevel);
        theLogger.info(
            "Log level changed to "
            +theLevel.getName()
            +" for Publisher "
            +getPublisherName());
    }

    /**
     * Get a Topic with the given name.
     * @param theTopicName Topic Name to search for.
     * @return The Topic with the given name, otherwise null.
     */
    protected Topic getTopic(String theTopicName) {
        return theTopicManager.getTopic(theTopicName);
    }

    final void setInitialTopicSet(TopicSet theSet) {
        theInitialTopicSet = theSet;
    }

    /**
     * Get the initial TopicSet added to the topic root.
     *
     * @return theInitialTopicSet - The initial set of topics added
     * to the topic tree
     */
    protected TopicSet getInitialTopicSet() {
        return theInitialTopicSet;
    }

    /**
     * Get the topics associated with this publisher.
     * @return List of the Publisher's topics.
     */
    protected List<Topic> getTopics() {
        return theTopicManager.getTopics();
    }

    /**
     * Get the number of topics hosted by this publisher.
     * @return The number of Topics hosted by this publisher.
     */
    protected int getNumberOfTopics() {
        return theTopicManager.getNumberOfTopics();
    }

    /* --------------------------------------------------------------------
     *
     * Publisher-specific methods
     */
    /**
     * The Publisher has loaded and been started but not connected to any
     * servers yet.
     * @throws com.dortaria.diffusion.api.APIException when it decides.
     */
    protected abstract void initialLoad() throws APIException;

    /**
     * Handle a client subscribing to a topic in this Publisher.
     * <p>If the publisher has a TopicLoader for the topic it is asked
     * to load the topic first; the subscription method is then called
     * with the result of that load.
     * @param theSubscriber   The subscriber holding the client and topic.
     * @throws com.dortaria.diffusion.api.APIException should the client
     * have problems subscribing.
     */
    final void
        handleSubscription( final Subscriber theSubscriber )
            throws APIException {

        final Client theClient = (Client)theSubscriber.getClient();
        final Topic theTopic = theSubscriber.getTopic();

        boolean wasLoadPerformed = false;

        // Loaders are consulted only if any are registered. dynamicTopicLoaded stays false when no
        // loader matches the topic name.
        if (theTopicManager.hasTopicLoaders()) {
            final TopicLoader theLoader
                = theTopicManager.getTopicLoader(theTopic.getName());

            if (theLoader!=null) {
                // Exceptions from the loader are not caught here and reach the caller unwrapped.
                // The cast requires the subclass to implement TopicProvider.
                wasLoadPerformed
                    = theLoader.load(
                        (TopicProvider)this,
                        theClient,
                        theTopic);
            }
        }

        try {
            // Anything the subclass throws, including unchecked errors, is logged and rethrown
            // wrapped in an APIException.
            subscription(
                theClient,
                theTopic,
                wasLoadPerformed);
        } catch (Throwable ex) {
            theLogger.warning("Exception caught in Publisher '"+this+"' in subscription method",ex);
            throw new APIException("Exception in Publisher '"+this+"' subscription method",ex);
        }
    }

    protected abstract void subscription( Client theClient,
                                          Topic theTopic,
                                          boolean dynamicTopicLoaded )
                                             throws APIException;

    /**
     * Remove the client's subscription registration.
     * <p>The client has unsubscribed from the specific topic.
     * @param theClient        Client unsubscribing
     * @param theTopic         The Topic being unsubscribed from.
     * @throws com.dortaria.diffusion.api.APIException if there's a
     * problem with the unsubscription.
     */
    protected abstract void unsubscription( Client theClient,
                                            Topic theTopic )
                                               throws APIException;

    /**
     * A message has been received from one of the Publisher's clients.
     * @param theMessage Client message sent.
     * @param theSendingClient The client that sent the message.
     */
    final void receiveMessageFromClient( final TopicMessage theMessage,
                                         final Client theSendingClient )
    {
        // Statistics record the message even if the handler below fails.
        if (thisIsLoggingStatistics) {
            theStatistics.logMessageFromClient(theMessage);
        }
        // Handler failures are logged and swallowed, so the code delivering client messages never
        // sees them.
        try {
            messageFromClient(theMessage,theSendingClient);
        } catch (Throwable t) {
            getLogger().warning("Exception caught in Publisher '"+
            getPublisherName()+
            "' in messageFromClient method",t);
        }
    }

    protected abstract void messageFromClient( TopicMessage theMessage,
                                               Client theClient )
                                               throws APIException;

    /**
     * A message has been received from an event publisher.
     * @param theEventPublisher The event connection the message came from.
     * @param theMessage The message received.
     */
    final void
        receiveMessageFromEventPublisher( final EventConnection
                                              theEventPublisher,
                                          final TopicMessage theMessage) {
        if (thisIsLoggingStatistics) {
            theStatistics.logMessageFromEventPublisher(theMessage);
        }

        // As for client messages, handler failures are logged and not propagated.
        try {
            messageFromEventPublisher(theEventPublisher,theMessage);
        } catch (Throwable t) {
            getLogger().warning("Exception caught in Publisher '"+
            getPublisherName()+
            "' in messageFromEventPublisher method",t);
        }
    }

    protected abstract void messageFromEventPublisher(
        EventConnection theEventPublisher, TopicMessage theMessage )
            throws APIException;

    /* --------------------------------------------------------------------
     *
     * Server connection methods
     */
    /**
     * Add a remote server that this Publisher can connect to.
     * @param theName   Unique name for the connection.
     * @param theHost   Host where the server is located.
     * @param thePort   The port the server is listening on.
     * @return The Server Connection created.
     * @throws com.dortaria.diffusion.api.APIException If the server
     * connection could not be added.
     */
    protected PublisherServerConnection
        addServerConnection( String theName,
                             String theHost,
                             int thePort)
                                 throws APIException {
        return theServerConnectionManager.addServerConnection(
            theName,theHost,thePort);
    }

    /**
     * Is there a Server Connection with the given name?
     * @param theServerName Server Connection name.
     * @return true if a server connection with the name exists.
     */
    protected boolean hasServerConnection(String theServerName) {
        return theServerConnectionManager.hasServerConnection(theServerName);
    }

    /**
     * Get an interface object for a specific server connection.
     * @param theServerName The server to get.
     * @return The server with the name.
     */
    protected PublisherServerConnection
        getServerConnection(String theServerName) {
        return theServerConnectionManager.getServerConnection(theServerName);
    }

    /**
     * Remove an interface with the given name.
     * @param theServer The server to be removed.
     * @return Whether or not the server connection has been removed.
     */
    protected boolean removeServerConnection(String theServer) {
        return theServerConnectionManager.removeServerConnection(theServer);
    }

    /**
     * Get the current list of configured servers.
     * @return List of server.
     */
    protected List<PublisherServerConnection>
        getServerConnections() {
        return theServerConnectionManager.getServerConnections();
    }

    /**
     * Set this Publisher to external.
     */
    final void setAsExternal() {
        thisIsExternal = true;
    }

    /**
     * Is this publisher external to the server?
     * @return {@code true} if this publisher if external to the server.
     */
    protected boolean isExternal() {
        return thisIsExternal;
    }

    /* --------------------------------------------------------------------
     *
     * Topic loader methods
     */
    /**
     * Add a Topic Loader.
     * <p>This object defines a topic pattern for which callbacks are
     * required when a subscription occurs that matches the pattern.
     * @param theLoader The TopicLoader to add to the Publisher.
     * @param theTopicPattern The pattern used to match topics with this loader.
     * @throws TopicInvalidException if the loader can not be added for
     * the pattern.
     */
    protected void
        addTopicLoader( TopicLoader theLoader,
                        String theTopicPattern )
            throws
                TopicInvalidException {

        theTopicManager.addTopicLoader(theLoader,theTopicPattern);
    }

    /**
     * Remove this topic loader from the Publisher.
     * @param theLoader TopicLoader to be removed.
     * @return true if the loader was removed, false otherwise
     */
    protected boolean
        removeTopicLoader( TopicLoader theLoader ) {

        return theTopicManager.removeTopicLoader(theLoader);
    }

    /**
     * Get the TopicLoader associated with the given topic.
     * @param theTopic Topic name to check for.
     * @return TopicLoader if one exists otherwise null.
     */
    protected TopicLoader
        getTopicLoader(String theTopic) {

        return theTopicManager.getTopicLoader(theTopic);
    }

    /* --------------------------------------------------------------------
     *
     * Management console callback methods
     */
    /**
     * A console log level change has been requested.
     * @param theLevel new log level
     */
    protected abstract void consoleLogLevelChange(Level theLevel)
            throws APIException ;

    /* --------------------------------------------------------------------
     *
     * Client Event methods
     */
    final void
        notifyClientEvent( ClientEvent theEvent) {

        // The field is read once into a local because removeClientListener or a stop can null it
        // concurrently, and this method holds no lock.
        ClientEventNotifier theNotifier = theClientEventNotifier;

        if (theNotifier!=null) {
            if (theEvent!=null) {
                // Before start and after stop only control events are passed on. Other events are
                // dropped.
                if (theEvent.isControlEvent() || isStarted()) {
                    theNotifier.notify(theEvent);
                }
            }
        }
    }

    /* --------------------------------------------------------------------
     *
     * Client registry methods
     */
    protected List<Client> getClients( Topic theTopic ) {
       // Only a PublisherTopic keeps a client list. Any other Topic gives an empty, immutable
       // list.
       if (theTopic instanceof  PublisherTopic) {
           PublisherTopic pt = (PublisherTopic)theTopic;
           return pt.getClients();
       } else {
           return Collections.emptyList();
       }
    }

    /* --------------------------------------------------------------------
     *
     * Utility methods
     */
    protected void subscribeClients( Topic theTopic,
                                     boolean doNotNotify ) {
        // Subscribes every client known to ClientManager, not only clients of this publisher.
        for (Client c : ClientManager.getClients()) {
            c.subscribe(theTopic,doNotNotify);
        }
    }

    /**
     * Create a new client group with the given name on this publisher.
     * <p>
     * This method will also add the new group to this publisher's
     * client group manager.
     *
     * @param theName name to call the new client group.
     * @return the newly created and configured client group.
     */
    protected ClientGroup createClientGroup ( String theName ) throws APIException {
        // The group manager is created on first use. The second check inside the lock makes racing
        // callers share one manager.
        if (theClientGroupManager==null) {
            synchronized (this)
            {
                if (theClientGroupManager==null) {
                    theClientGroupManager = new ClientGroupManager();
                }
            }
        }

        PublisherClientGroup theGroup = new PublisherClientGroup(theName, this);
        theClientGroupManager.addGroup(theGroup);
        return theGroup;
    }

    /**
     * Returns the client group with the given name.
     * @param theName the name of the client group in the client group manager.
     * @return the client group.
     */
    protected ClientGroup getClientGroup(String theName) {
        // A null manager means no group has been created yet, or the publisher has been removed.
        if (theClientGroupManager!=null) {
            return theClientGroupManager.getGroup(theName);
        } else {
            return null;
        }
    }

    /**
     * Function which attempts to remove a group from the group manager.
     * @param theName name of the group to be removed.
     * @return success of the removal.
     */
    protected boolean removeClientGroup(String theName) {
         if (theClientGroupManager!=null) {
             return theClientGroupManager.removeGroup(theName);
         } else {
            return false;
         }
     }

    /**
     * Returns a list of all the client groups that a client is a member of.
     * @param theClient The client to be checked.
     * @return a list of client groups.
     */
    protected List<String> getClientGroupMembership(TopicClient theClient) {
        if (theClientGroupManager!=null) {
            return theClientGroupManager.clientInWhichGroups(theClient);
        } else {
            return Collections.emptyList();
        }
    }

    /*----------------------------------------------------------------------
     *
     * General java object methods
     */
    @Override
    public final boolean equals(Object theObject) {
        // Equality depends only on the publisher ID. If the other publisher's ID is null, the
        // result is false.
        if ((theObject!=null) && (theObject instanceof BasePublisher)) {
            final BasePublisher thePublisher = (BasePublisher)theObject;
            final String s = thePublisher.getPublisherID();
            if (s!=null) {
                if (s.equals(getPublisherID())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // This matches equals while the ID is set. setPublisherID can change the ID, so the ID
        // should be set before the publisher goes into a hashed collection, or lookups there will
        // miss it.
        if (thePublisherID!=null) {
            return thePublisherID.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public final String toString() {
        // The name is null until setPublisherName is called, and it is what appears in every log
        // message quoting this publisher.
        return getPublisherName();
    }
}
