package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.TopicMessage;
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
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.BasePublisher;

import java.util.List;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base class for non-event publisher implementations
 * 
 */
public abstract class Publisher extends BasePublisher implements TopicProvider,
        ClientAckListener {

    /**
     * Log
     */
    private static final Logger LOG = LoggerFactory.getLogger(Publisher.class);

    /**
     * Always positive: it starts at 1000, and setAckTimeout ignores zero and negative values.
     */
    private long theAckTimeout;

    /**
     * constructor
     */
    protected Publisher() {
        // Default acknowledgement timeout, replaced only through setAckTimeout with a positive
        // value.
        theAckTimeout = 1000L;
    }

    /* ----------------------------------------- */
    /*  Provided, non-user facing methods        */
    /* ----------------------------------------- */

    /**
     * @return the registered name for this publisher.
     */
    @Override
    public final String getPublisherName() {
        // The provided methods are final, so subclasses customise behaviour only through the
        // overridable protected hooks further down.
        return super.getPublisherName();
    }

    /**
     * @return list of all top level topics in the topic tree
     */
    @Override
    public final TopicSet getInitialTopicSet() {
        return super.getInitialTopicSet();
    }

    /**
     * @see com.dortaria.diffusion.api.topic.TopicProvider#getTopicTree()
     */
    @Override
    public final TopicTree getTopicTree() {
        // The tree comes from Publishers with no reference to this instance, so it is not limited
        // to this publisher's own topics.
        return Publishers.getTopicTree();
    }

    /* ----------------------------------------- */
    /* Topic creation/update/removal methods     */
    /* ----------------------------------------- */

    /**
     * Used to create a top level Topic.
     * 
     * @param name
     *            the name of the topic node to create (e.g., "path/to/topic")
     * @return the new topic node
     * @throws TopicInvalidException
     *             if the topic could not be added
     */
    @Override
    public final Topic addTopic(final String name) throws TopicInvalidException {
        try {
            // The cast picks the TopicDetails overload of addTopicSupport, because a bare null
            // would fit both the TopicDetails and the TopicDefinition overloads. Any APIException
            // is rethrown as TopicInvalidException, with the topic name in the message and the
            // original kept as the cause.
            return addTopicSupport(name, null, (TopicDetails)null);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add Topic '" + name + "'", e);
        }
    }

    /**
     * Used to create a Topic under the given parent node.
     * 
     * @param name
     *            the name of the topic to create (e.g., "path/to/topic")
     * @param parentTopicNode
     *            the parent node
     * @return the new topic
     * @throws TopicInvalidException
     *             if the topic could not be added
     */
    @Override
    public final Topic addTopic(final String name, final TopicTreeNode parentTopicNode) throws TopicInvalidException {
        try {
            return addTopicSupport(name, parentTopicNode, (TopicDetails)null);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add Topic '" + name + "'", e);
        }
    }

    /**
     * Used to create a top level topic with associated details.
     * 
     * @param name
     *            the name of the topic to create (e.g., "path/to/topic")
     * @param topicDetails
     *            the details of the topic
     * @return the new topic
     * @throws TopicInvalidException
     *             if the topic could not be added
     */
    @Override
    public final Topic addTopic(final String name, final TopicDetails topicDetails) throws TopicInvalidException {
        try {
            return addTopicSupport(name, null, topicDetails);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add Topic '" + name + "'", e);
        }
    }

    @Override
    public final Topic addTopic(final String name, final TopicDefinition definition)
            throws TopicInvalidException, APIException {
        // Unlike the TopicDetails overloads, the TopicDefinition overloads do not wrap failures.
        // An APIException reaches the caller unchanged, so callers must handle both exception
        // types.
        return addTopicSupport(name, null, definition);
    }

    @Override
    public final Topic addTopic(final String name, final TopicTreeNode parentTopicNode,
            final TopicDefinition definition) throws TopicInvalidException, APIException {
        return addTopicSupport(name, parentTopicNode, definition);
    }

    @Override
    public final Topic addTopic(final String name, final TopicTreeNode parentTopicNode, final TopicDetails topicDetails)
            throws TopicInvalidException {
        try {
            return addTopicSupport(name, parentTopicNode, topicDetails);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add Topic '" + name + "'", e);
        }
    }

    @Override
    public final Topic addTopic(String name, TopicData topicData) throws TopicInvalidException, APIException {
        // The raw TopicData is wrapped in a fresh TopicDetails so the details path of
        // addTopicSupport is reused. As with the definition overloads, any APIException propagates
        // unwrapped.
        return addTopicSupport(name, null, new TopicDetails(topicData));
    }

    @Override
    public final Topic addTopic(String name, TopicTreeNode parentTopicNode, TopicData topicData)
            throws TopicInvalidException, APIException {
        return addTopicSupport(name, parentTopicNode, new TopicDetails(topicData));
    }

    /**
     * Used to create a number of Topics.
     * 
     * @param topics
     *            A TopicSet containing the list of topics to create.
     * @param topicTreeNode
     *            The node to add the TopicSet against
     * @throws TopicInvalidException
     *             if the topics could not be added
     */
    @Override
    public final void addTopics(TopicSet topics, TopicTreeNode topicTreeNode) throws TopicInvalidException {
        try {
            // A null parent node means the topics are added at the top level, the same as the
            // single-argument addTopics.
            addTopicsSupport(topics, topicTreeNode);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add topics " + topics);
        }
    }

    /**
     * Used to create a number of Topics.
     * 
     * @param topics
     *            A TopicSet containing the list of topics to create.
     * @throws TopicInvalidException
     *             if the topics could not be added
     */
    @Override
    public final void addTopics(final TopicSet topics) throws TopicInvalidException {
        try {
            addTopicsSupport(topics, null);
        } catch (APIException e) {
            throw new TopicInvalidException("Unable to add topics " + topics);
        }
    }

    /**
     * Removes the topic matching the specified topic name, and returns whether
     * the topic was removed.
     * 
     * @param name
     *            the topic name
     * @return true if the topic was removed, false otherwise
     */
    @Override
    public final boolean removeTopic(String name) {
        // Returns false rather than throwing when no topic matches the name.
        return super.removeTopic(name);
    }

    /**
     * Removes all topics that match the given set, returning those that were
     * removed.
     * 
     * @param match
     *            the set of topics to match
     * @return the topics that were removed
     */
    @Override
    public final TopicSet removeTopics(TopicSet match) {
        return super.removeTopics(match);
    }

    /* ----------------------------------------- */
    /*  Topic and Load Config get methods        */
    /* ----------------------------------------- */

    /**
     * @return a list of all Topic node that have been created on this
     *         Publisher.
     */
    @Override
    @SuppressWarnings("PMD.AvoidUsingImplementationTypes")
    public final List<Topic> getTopics() {
        return super.getTopics();
    }

    /**
     * return the node representing the specified topic/topic.
     * 
     * @param name
     * @return the topic associated with the specified name or null if the topic
     *         is not found.
     */
    @Override
    public final Topic getTopic(String name) {
        return super.getTopic(name);
    }

    /**
     * return the node representing the specified topic/topic.
     * 
     * @param message
     * @return the topic associated with the specified message or null if the
     *         topic is not found.
     */
    @Override
    public final Topic getTopic(final TopicMessage message) {
        // A null message yields null rather than an exception, the same result as a topic that is
        // not found.
        if ((message != null)) {
            return getTopic(message.getTopicName());
        }
        return null;
    }

    /**
     * @return the number of top level topics this publisher owns.
     */
    @Override
    public final int getNumberOfTopics() {
        return super.getNumberOfTopics();
    }

    /**
     * add topic loader that provides topics matching the given pattern
     * 
     * @param topicLoader
     *            the topic loader
     * @param namePattern
     *            string representation of the pattern.
     * 
     * @throws TopicInvalidException
     */
    @Override
    public final void addTopicLoader(TopicLoader topicLoader, String namePattern) throws TopicInvalidException {
        // Declared exceptions from the base class pass through unchanged; nothing is wrapped here.
        super.addTopicLoader(topicLoader, namePattern);
    }

    /**
     * remove topic loader
     * 
     * @param topicLoader
     * @return whether the topic loader was removed
     */
    @Override
    public final boolean removeTopicLoader(TopicLoader topicLoader) {
        return super.removeTopicLoader(topicLoader);
    }

    /**
     * @return the topic loader for the given topic name
     */
    @Override
    public final TopicLoader getTopicLoader(String name) {
        return super.getTopicLoader(name);
    }

    /* ----------------------------------------- */
    /*  Topic and Load Config get methods        */
    /* ----------------------------------------- */
    /**
     * @return is aliasing enabled for this Publisher.
     */
    @Override
    public final boolean isTopicAliasing() {
        return super.isTopicAliasing();
    }

    /* ----------------------------------------- */
    /* Topic subscription methods 					 */
    /* ----------------------------------------- */

    /**
     * Subscribes any clients waiting on the relevant topic.
     * 
     * @param topic
     * @param startLoad
     */
    @Override
    public final void subscribeClients(Topic topic, boolean startLoad) {
        super.subscribeClients(topic, startLoad);
    }

    /* ----------------------------------------- */
    /*  Message send methods                     */
    /* ----------------------------------------- */

    /**
     * @param message
     *            A TopicMessage which is to be published on a topic that is
     *            associated with this publisher.
     * @throws APIException
     *             if the message could not be published
     */
    @Override
    public final void publishMessage(TopicMessage message) throws APIException {
        // A null target with NORMAL priority publishes to all subscribers of the message's topic.
        super.publishMessage(message, null, MessagePriority.NORMAL);
    }

    /**
     * @param message
     *            A TopicMessage which is to be published on a topic that is
     *            associated with this publisher.
     * @param targetClient
     *            the client to whom the message should be sent
     * @throws APIException
     *             if no client is specified or the message could not be
     *             published
     */
    @Override
    public final void publishExclusiveMessage(final TopicMessage message, final TopicClient targetClient)
            throws APIException {
        // publishMessage passes a null target to publish to every subscriber. A null client here
        // is therefore rejected, so an exclusive message can never silently become a broadcast.
        if (targetClient == null) {
            throw new APIException("No client specified");
        }
        super.publishMessage(message, targetClient, MessagePriority.NORMAL);
    }

    /**
     * @param message
     *            A TopicMessage which is to be published on a topic that is
     *            associated with this publisher.
     * @param priority
     *            the priority of the message.
     * @throws APIException
     *             if the message could not be published
     */
    @Override
    public final void publishMessage(TopicMessage message, MessagePriority priority) throws APIException {
        // Same as the single-argument publishMessage, but with the caller's priority instead of
        // NORMAL.
        super.publishMessage(message, null, priority);
    }

    /**
     * Publishes the given message to a client using the specified priority.
     * 
     * @param message
     *            the message to be published
     * @param targetClient
     *            the target client
     * @param priority
     *            the priority of the message
     * 
     * @throws APIException
     *             if no client is specified or the message could not be
     *             published
     */
    @Override
    public final void publishExclusiveMessage(final TopicMessage message, final TopicClient targetClient,
            final MessagePriority priority) throws APIException {
        // This check is kept for the same reason as the two-argument overload: a null target would
        // turn this exclusive send into a normal publish.
        if (targetClient == null) {
            throw new APIException("No client specified");
        }
        super.publishMessage(message, targetClient, priority);
    }

    /**
     * @return current statistics for this publisher.
     */
    @Override
    public final PublisherStatistics getStatistics() {
        return super.getStatistics();
    }

    /* ----------------------------------------------- */
    /* Base Publisher methods (not implemented here) 	 */
    /* ----------------------------------------------- */

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#initialLoad()
     */
    @Override
    protected void initialLoad() throws APIException {
    }

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#systemStarted()
     */
    @Override
    protected void systemStarted() {
    }

    /**
     * Invoked whenever a client subscribes to a topic associated with this
     * Publisher.
     * 
     * @param client
     *            The client who is subscribing to the topic.
     * @param topic
     *            The Topic to which the client is subscribing.
     * @param late
     *            if true, no load message is sent to the client
     * @throws APIException
     *             if the load message cannot be sent
     */
    @Override
    protected void subscription(final Client client, final Topic topic, final boolean late) throws APIException {

        // A late subscription gets no load message. Otherwise a data-backed topic sends its
        // current load message straight to the subscribing client.
        if (!late) {
            /*
             * if there is an associated data object, send its load message,
             * otherwise just trace.
             */
            if (topic.hasData()) {
                // getData is only reached after hasData has been checked. The load message is
                // built per client, so each subscriber may receive different content.
                TopicMessage topicMessage = topic.getData().getLoadMessage(client);
                client.send(topicMessage);
            } else {
                // The trace guard avoids building the log call when tracing is off.
                if (LOG.isTraceEnabled()) {
                    LOG.trace("No action in subscription method for topic '{}'.", topic);
                }
            }
        }

    }

    /**
     * custom handler for client requests for state
     * 
     */
    @Override
    protected TopicMessage fetchForClient(final Client client, final Topic topic, final List<String> parameterList)
            throws APIException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Client '{}' has asked to fetch the state of '{}' but there is no mechanism " +
                    "for returning it.", client, topic);
        }
        // Returning null means no state is sent back for the fetch. Subclasses that can answer
        // fetches must override this method.
        return null;
    }

    /**
     * Invoked whenever a Client unsubscribes from a Topic associated with this
     * Publisher.
     * 
     * @param client
     *            The Client unsubscribing from the specified Topic.
     * @param topic
     *            The Topic from which the specified Client is unsubscribing.
     */
    @Override
    protected void unsubscription(Client client, Topic topic) {
    }

    /**
     * @param message
     *            received
     * @param client
     *            that sent it
     */
    @Override
    protected void messageFromClient(final TopicMessage message, final Client client) throws APIException {
    }

    /**
     * @param message
     * @param eventConnection
     */
    @Override
    protected void messageFromEventPublisher(EventConnection eventConnection, TopicMessage message) throws APIException {
        // The default handler only logs a warning and drops the message. Subclasses that accept
        // messages from event publishers must override it.
        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("PUBLISHER_DID_NOT_PROCESS_MESSAGE_FROM_EVENT_PUBLISHER"), getPublisherName(),
                    eventConnection);
        }
    }

    @Override
    public void messageNotAcknowledged(TopicMessage message, List<TopicClient> unackedClients) {
        if (LOG.isWarnEnabled()) {
            // unackedClients is only read when warnings are enabled. Its size is what gets logged,
            // not the clients themselves.
            LOG.warn(I18nUtils.getText("PUBLISHER_RECEIVED_NOTIFICATION_OF_NON_ACKNOWLEDGEMENT"), getPublisherName(),
                    message, unackedClients.size());
        }
    }

    /* ----------------------------------------- */
    /* Server connection methods                 */
    /* ----------------------------------------- */

    /**
     * @param name
     * @param host
     * @param port
     * @return new connection
     * @throws APIException
     */
    @Override
    public final PublisherServerConnection addServerConnection(final String name, final String host, final int port)
            throws APIException {
        // The connection is created by the base class; this method only narrows the return type to
        // PublisherServerConnection.
        return super.addServerConnection(name, host, port);
    }

    /**
     * @param name
     * @param details
     * @return a new connection
     * @throws APIException
     */
    @Override
    public final PublisherServerConnection addServerConnection(final String name, final ServerDetails details)
            throws APIException {
        return super.addServerConnection(name, details);
    }

    @Override
    public final boolean hasServerConnection(final String name) {
        return super.hasServerConnection(name);
    }

    @Override
    public final PublisherServerConnection getServerConnection(final String name) {
        return super.getServerConnection(name);
    }

    @Override
    public final boolean removeServerConnection(final String name) {
        return super.removeServerConnection(name);
    }

    @Override
    public final List<PublisherServerConnection> getServerConnections() {
        return super.getServerConnections();
    }

    /**
     * @param origin
     * @param message
     */
    @Override
    protected void messageFromServer(ServerConnection origin, TopicMessage message) {
        // The default handler only logs a warning and drops the message. A publisher that takes
        // messages from a server connection overrides this.
        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("PUBLISHER_DID_NOT_HANDLE_MESSAGE_FROM_SERVER"), this, origin);
        }
    }

    /**
     * @param connection
     * @param topicName
     * @param status
     */
    @Override
    protected void serverTopicStatusChanged(ServerConnection connection, String topicName, TopicStatus status) {
    }

    /**
     * @param connection
     */
    @Override
    protected void serverConnected(ServerConnection connection) {
    }

    /**
     * @param connection
     * @param currentCredentials
     */
    @Override
    protected void serverRejectedCredentials(ServerConnection connection, Credentials currentCredentials) {
        if (LOG.isWarnEnabled()) {
            // The default reaction to rejected credentials is a warning only; no retry or new
            // credentials are supplied here.
            LOG.warn(I18nUtils.getText("PUBLISHER_DID_NOT_HANDLE_SERVER_REJECTED_CREDENTIALS"), this, connection);
        }
    }

    /**
     * @param connection
     */
    @Override
    protected void serverDisconnected(ServerConnection connection) {
    }

    /**
     * @param listener
     * @param type
     * @param name
     */
    @Override
    public final void addTopicListener(TopicListener listener, MessageSourceType type,
            String... name) throws APIException {
        super.addTopicListener(listener, type, name);
    }

    /**
     * @param listener
     * @param type
     * @param topics
     */
    @Override
    public final synchronized void addTopicListener(TopicListener listener,
            MessageSourceType type, TopicSet topics) throws APIException {
        super.addTopicListener(listener, type, topics);
    }

    /**
     * Removes the given TopicListener from receiving updates.
     */
    @Override
    public final synchronized boolean removeTopicListener(TopicListener listener) {
        return super.removeTopicListener(listener);
    }

    /* ----------------------------------------- */
    /*             Property methods              */
    /* ----------------------------------------- */

    /**
     * @param propertyName
     * @return whether the given property is defined
     */
    public final boolean hasProperty(final String propertyName) {
        // This tests getProperty on the config, while getProperty below reads getPropertyValue.
        // The two answers come from different config calls.
        return getConfig().getProperty(propertyName) != null;
    }

    /**
     * @param propertyName
     * @return property
     */
    public final String getProperty(final String propertyName) {
        return getConfig().getPropertyValue(propertyName);
    }

    /**
     * @param propertyName
     * @return int property
     * @throws PropertyException
     */
    public final int getIntegerProperty(final String propertyName) throws PropertyException {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for malformed
            // text. A missing property and an unparsable one both end up as PropertyException. For
            // example, "12" gives 12, while "12 " or "12.0" fail.
            return Integer.parseInt(getProperty(propertyName));
        } catch (NumberFormatException ex) {
            throw new PropertyException("Publisher " + getPublisherName() + " can not parse " + propertyName);
        }
    }

    /**
     * @param propertyName
     * @return boolean property
     * @throws PropertyException
     */
    public final boolean getBooleanProperty(final String propertyName) throws PropertyException {
        // Boolean.parseBoolean never throws. Only "true", in any letter case, gives true, so a
        // missing property or a value like "yes" or "1" returns false without error.
        return Boolean.parseBoolean(getProperty(propertyName));
    }

    /**
     * Utility method for retrieval of properties that specify time periods,
     * converted to milliseconds.
     * 
     * @param propertyName
     * @return ms time period
     * @throws PropertyException
     */
    public final long getMillisProperty(final String propertyName) throws PropertyException {
        try {
            // Only the converter's message is carried into the PropertyException; the APIException
            // itself is not attached as the cause.
            return Utils.millisNumberConverter(getProperty(propertyName));
        } catch (APIException ex) {
            throw new PropertyException(ex.getMessage());
        }
    }

    /**
     * @param propertyName
     * @return int number of bytes
     * @throws PropertyException
     */
    public final int getBytesProperty(final String propertyName) throws PropertyException {
        try {
            // Failure handling matches getMillisProperty: the converter's APIException becomes a
            // PropertyException holding only its message.
            return Utils.byteNumberConverter(getProperty(propertyName));
        } catch (APIException ex) {
            throw new PropertyException(ex.getMessage());
        }
    }

    /* ----------------------------------------- */
    /*       Local logging methods (Deprecated)  */
    /* ----------------------------------------- */

    @Override
    @Deprecated
	public final void setLogLevel(final Level logLevel) {
        super.setLogLevel(logLevel);
    }

    @Override
    @Deprecated
	public final Level getLogLevel() {
        return super.getLogLevel();
    }

    @Override
    public final LogWriter getLogger() {
        return super.getLogger();
    }

    @Override
    public final void setLogger(final LogWriter logWriter) {
        super.setLogger(logWriter);
    }


    @Override
    @Deprecated
	public final boolean isFineLogging() {
        return super.isFineLogging();
    }

    @Override
    @Deprecated
	public final boolean isFinestLogging() {
        return super.isFinestLogging();
    }

    @Override
    @Deprecated
	public final boolean isAdviceLogging() {
        return super.isAdviceLogging();
    }

    @Override
    @Deprecated
	public final boolean isInfoLogging() {
        return super.isInfoLogging();
    }

    @Override
    @Deprecated
	public final boolean isWarningLogging() {
        return super.isWarningLogging();
    }

    @Override
    @Deprecated
	public final boolean isSevereLogging() {
        return super.isSevereLogging();
    }

    @Override
    @Deprecated
	public final void logFine(final String message) {
        super.logFine(message);
    }

    @Override
    @Deprecated
	public final void logInfo(final String message) {
        super.logInfo(message);
    }

    @Override
    @Deprecated
	public final void logAdvice(final String message) {
        super.logAdvice(message);
    }

    @Override
    @Deprecated
	public final void logWarning(final String message) {
        super.logWarning(message);
    }

    @Override
    @Deprecated
	public final void logWarning(final String message, final Throwable thrown) {
        super.logWarning(message, thrown);
    }

    @Override
    @Deprecated
	public final void logSevere(final String message) {
        super.logSevere(message);
    }

    @Override
    @Deprecated
	public final void logSevere(final String message, final Throwable thrown) {
        super.logSevere(message, thrown);
    }

    /* ----------------------------------------- */
    /* Provided Publisher lifecycle methods      */
    /* ----------------------------------------- */

    @Override
    public final synchronized void startPublisher() throws APIException {
        super.startPublisher();
    }
    
    /**
     * @return the replacement for the given HTML tag; empty by default
     */
    public String processHTMLTag(final String pubContext, final HTTPRequest reqDetails) {
        // The default replacement is the empty string, so a tag is replaced with nothing unless a
        // subclass overrides this method.
        return "";
    }

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#publisherStarted()
     */
    @Override
    protected void publisherStarted() throws APIException {
    }

    /**
     * @return whether the publisher is started
     */
    @Override
    public final boolean isStarted() {
        return super.isStarted();
    }

    /**
     * @return false
     */
    @Override
    protected boolean isStoppable() {
        // By default the publisher reports itself as not stoppable. A subclass overrides this to
        // return true when it can be stopped.
        return false;
    }

    /**
     * This method is provided to allow publishers to be stopped under the
     * management of the developer
     * @throws APIException 
     */
    @Override
    public final void stopPublisher() throws APIException {
        // Delegates to the base class; whether the stop goes ahead is not decided here.
        super.stopPublisher();
    }

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#publisherStopping()
     */
    @Override
    protected void publisherStopping() throws APIException {
    }

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#publisherStopped()
     */
    @Override
    protected void publisherStopped() throws APIException {
    }

    /**
     * @see com.dortaria.diffusion.publisher.BasePublisher#publisherRemoved()
     */
    @Override
    protected void publisherRemoved() throws APIException {
    }
    
    @Override
    @Deprecated
    protected void consoleLogLevelChange(Level logLevel) throws APIException {
        // A console log-level change is applied through the deprecated setLogLevel, so it goes the
        // same way as a direct call.
        setLogLevel(logLevel);
    }

    /* ----------------------------------------- */
    /*  Publisher Statistics Methods             */
    /* ----------------------------------------- */

    /**
     * Start collecting statistics for this publisher.
     */
    @Override
    public final synchronized void startStatistics() {
        super.startStatistics();
    }

    /**
     * Stop collecting statistics for this publisher.
     */
    @Override
    public final synchronized void stopStatistics() {
        super.stopStatistics();
    }

    /**
     * @return true if statistics have been enabled.
     */
    @Override
    public final synchronized boolean isStatisticsEnabled() {
        return super.isStatisticsEnabled();
    }

    /* ----------------------------------------- */
    /*  Client methods						     */
    /* ----------------------------------------- */

    /**
     * get clients subscribed to a topic
     * 
     * @param topic
     * @return the clients
     */
    @Override
    public final List<TopicClient> getClients(final Topic topic) {
        return super.getClients(topic);
    }

    /**
     * create and add a new client group
     * 
     * @param name
     * 
     * @return clientgroup
     * @throws APIException
     */
    @Override
    public final ClientGroup createClientGroup(String name) throws APIException {
        return super.createClientGroup(name);
    }

    /**
     * @param groupName
     * @return the Group
     */
    @Override
    public final ClientGroup getClientGroup(final String groupName) {
        return super.getClientGroup(groupName);
    }

    /**
     * @param client
     * @return list of groups
     */
    @Override
    @SuppressWarnings("PMD.AvoidUsingImplementationTypes")
    public final List<String> getClientGroupMembership(final TopicClient client) {
        return super.getClientGroupMembership(client);
    }

    /**
     * @param groupName
     * @return whether group was removed
     */
    @Override
    public final boolean removeClientGroup(String groupName) {
        return super.removeClientGroup(groupName);
    }

    /**
     * @param topicName
     *            of the topic.
     * @return a message object representing a message for publishing to a
     *         default load topic.
     * @throws MessageException
     */
    @Override
    public final TopicMessage createLoadMessage(final String topicName) throws MessageException {
        // Load and delta messages are built by Publishers from the topic name alone; nothing about
        // this publisher is applied to them.
        return Publishers.createLoadMessage(topicName);
    }

    /**
     * @param topicName
     *            of the topic.
     * @param initialBufferSize
     * @return a message object representing a message for publishing to a
     *         default load topic.
     * @throws MessageException
     */
    @Override
    public final TopicMessage createLoadMessage(final String topicName, final int initialBufferSize) throws MessageException {
        // initialBufferSize is passed straight through to Publishers, and this method does not
        // check it.
        return Publishers.createLoadMessage(topicName, initialBufferSize);
    }

    /**
     * @param topicName
     *            of the topic.
     * @return a message object representing a message for publishing to a
     *         default delta topic.
     * @throws MessageException
     */
    @Override
    public final TopicMessage createDeltaMessage(final String topicName) throws MessageException {
        return Publishers.createDeltaMessage(topicName);
    }

    /**
     * @param topicName
     *            of the topic.
     * @param initialBufferSize
     * @return a message object representing an empty message for publishing to a
     *         default delta topic.
     * @throws MessageException
     */
    @Override
    public final TopicMessage createDeltaMessage(final String topicName, final int initialBufferSize)
        throws MessageException {
        return Publishers.createDeltaMessage(topicName, initialBufferSize);
    }

    /**
     * @return ACK timeout
     */
    @Override
    public final long getAckTimeout() {
        // Returns the stored value; it is at least 1 because of the check in setAckTimeout.
        return theAckTimeout;
    }

    /**
     * @param newTimeout
     *            ignored unless positive
     */
    @Override
    public final void setAckTimeout(long newTimeout) {
        // Non-positive values are dropped without error and the previous timeout stays. For
        // example, setAckTimeout(0) after construction leaves the timeout at 1000.
        if (newTimeout > 0) {
            theAckTimeout = newTimeout;
        }
    }

    /**
     * @return configuration object
     */
    @Override
    public final PublisherConfig getConfig() {
        return super.getConfig();
    }
}
