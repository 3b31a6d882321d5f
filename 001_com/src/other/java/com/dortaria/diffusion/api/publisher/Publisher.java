package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.clients.validation.ClientValidationPolicyManager;
import com.dortaria.diffusion.publisher.BasePublisher;

import java.util.List;
import java.util.logging.Level;

/**
 * <p>The <code>Publisher</code> class is the base class through which a publisher application provides data to
 * subscribed clients. A publisher adds <code>Topic</code> instances to the topic tree and publishes messages to the
 * clients subscribed to them.</p>
 *
 * <p>Most operations delegate to <code>BasePublisher</code> and cannot be overridden. The event methods (such as
 * <code>initialLoad</code>, <code>subscription</code>, <code>messageFromClient</code> and the server connection
 * notifications) may be overridden by applications; by default they either do nothing or log a warning.</p>
 */
public abstract class Publisher
    extends BasePublisher
    implements TopicProvider, AckListener {

    /**
     * Milliseconds to wait for client acknowledgements, starting at 1000 (one second). Only
     * setAckTimeout changes it, and only to a positive value, so it never drops to zero or below.
     */
    private long theAckTimeout = 1000;

    /**
     * Constructor - creates a new instance.
     */
    protected Publisher() {
    }
    
    /*
     * Returns the publisher id (used for configuration lookup).
     */
    @Override
    public final String getPublisherID() {
        // Final, so subclasses cannot change the id. The id keys the property lookups and the
        // subscription validation policy further down this class.
        return super.getPublisherID();
    }
    
    /*
     * Returns the publisher name.
     */
    @Override
    public final String getPublisherName() {
        // Final. The name also appears in the default warnings logged by the client and event
        // publisher hooks below.
        return super.getPublisherName();
    }
    
    /*
     * Returns the set of topics initially associated with this publisher.
     */
    @Override
    public final TopicSet getInitialTopicSet() {
        // Final pass-through to BasePublisher.
        return super.getInitialTopicSet();
    }
    
    /**
     * This returns the topic tree of this server.
     * 
     * @return the topic tree.
     */
    @Override
    public final TopicTree getTopicTree() {
        // Returns the single static tree held by Publishers, not a tree per publisher. Every
        // publisher therefore reads and changes the same topic hierarchy.
        return Publishers.getTopicTree();
    }
    
    /**
     * This method adds a top level topic that will be published by this publisher.
     * 
     * @param topicName the name of the topic to be added. Once added the topic is associated with this publisher.
     * @return the newly added topic.
     * @throws TopicInvalidException if the topic is invalid.
     */
    @Override
    public final Topic addTopic(final String topicName) throws TopicInvalidException {
        // Every addTopic overload ends in the four-argument form inherited from BasePublisher,
        // passing null for whatever was not supplied. Here the parent, initial data and attachment
        // are all null, giving a top-level topic with no data.
        return addTopic(topicName, null, null, null);
    }
    
    /**
     * This method adds a top level topic with initial data to the topic tree.
     * 
     * @param topicName the name of the topic to be added. Once added the topic is associated with this publisher.
     * @param initialData a topic data object containing the initial data for the topic.
     * @return the newly added topic.
     * @throws TopicInvalidException if the topic is invalid.
     * @throws APIException if the topic could not be added.
     */
    @Override
    public final Topic addTopic(final String topicName, final TopicData initialData)
        throws TopicInvalidException, APIException {
        // No parent and no attachment; only the initial data is forwarded.
        return addTopic(topicName, null, initialData, null);
    }
    
    /**
     * This method adds a top level topic with an attachment to the topic tree.
     * 
     * @param topicName the name of the topic to be added. Once added the topic is associated with this publisher.
     * @param topicAttachment an object that the publisher wishes to associate with the topic.
     * @return the newly added topic.
     * @throws TopicInvalidException if the topic is invalid.
     */
    @Override
    public final Topic addTopic(final String topicName, final Object topicAttachment)
        throws TopicInvalidException {
        // Java picks this Object overload only when the second argument's static type is neither
        // TopicData nor TopicTreeNode. To attach one of those types, cast it to Object. A bare
        // null literal is ambiguous between the TopicData and TopicTreeNode forms and will not
        // compile without a cast.
        return addTopic(topicName, null, null, topicAttachment);
    }
    
    /**
     * This method adds a topic to the topic tree below the given parent.
     * 
     * @param topicName the name of the new topic that is to be added to the tree as a child of the specified parent.
     *        Once added the topic is associated with this publisher.
     * @param parentTopic the parent node; a null reference indicates a top level topic.
     * @return a reference to the new topic added to the tree.
     * @throws TopicInvalidException if the topic is invalid.
     */
    @Override
    public final Topic addTopic(final String topicName, final TopicTreeNode parentTopic)
        throws TopicInvalidException {
        // A null parent makes this behave the same as the single-argument form.
        return addTopic(topicName, parentTopic, null, null);
    }
    
    /**
     * This method adds a topic with initial data to the topic tree below the given parent.
     * 
     * @param topicName the name of the new topic that is to be added to the tree as a child of the specified parent.
     *        Once added the topic is associated with this publisher.
     * @param parentTopic the parent node; a null reference indicates a top level topic.
     * @param initialData a topic data object containing the initial data for the topic.
     * @return a reference to the new topic added to the tree.
     * @throws TopicInvalidException if the topic is invalid.
     * @throws APIException if the topic could not be added.
     */
    @Override
    public final Topic addTopic(final String topicName, final TopicTreeNode parentTopic, final TopicData initialData)
        throws TopicInvalidException,
        APIException {
        // No attachment is forwarded; a null parent gives a top-level topic.
        return addTopic(topicName, parentTopic, initialData, null);
    }
    
    /**
     * This method adds a topic with an attachment to the topic tree below the given parent.
     * 
     * @param topicName the name of the new topic that is to be added to the tree as a child of the specified parent.
     *        Once added the topic is associated with this publisher.
     * @param parentTopic the parent node; a null reference indicates a top level topic.
     * @param topicAttachment an object that the publisher wishes to associate with the topic.
     * @return a reference to the new topic added to the tree.
     * @throws TopicInvalidException if the topic is invalid.
     */
    @Override
    public final Topic addTopic(final String topicName, final TopicTreeNode parentTopic,
        final Object topicAttachment)
        throws TopicInvalidException {
        // No initial data is forwarded; a null parent gives a top-level topic.
        return addTopic(topicName, parentTopic, null, topicAttachment);
    }
    
    /**
     * This method adds a set of topics to the topic tree below the given parent.
     * 
     * @param topicSet a set of topics that are to be added to the topic tree.
     * @param parentTopic the parent node; a null reference indicates top level topics.
     * @throws TopicInvalidException if any of the topics are invalid.
     */
    @Override
    public final void addTopics(final TopicSet topicSet, final TopicTreeNode parentTopic)
        throws TopicInvalidException {
        // A null parent adds each topic in the set at the top level.
        super.addTopics(topicSet, parentTopic);
    }
    
    /**
     * This method adds a set of top level topics to the topic tree.
     * 
     * @param topicSet a set of topics that are to be added to the topic tree.
     * @throws TopicInvalidException if any of the topics are invalid.
     */
    @Override
    public final void addTopics(final TopicSet topicSet) throws TopicInvalidException {
        // The null parent means every topic in the set is added at the top level.
        addTopics(topicSet, null);
    }
    
    /**
     * This method removes a topic from the tree.
     * 
     * @param topicName the name of the topic to be removed.
     * @return <code>true</code> if the topic was removed.
     */
    @Override
    public final boolean removeTopic(final String topicName) {
        // True only if a topic was actually removed.
        return super.removeTopic(topicName);
    }
    
    /**
     * This method removes a set of topics from the tree.
     * 
     * @param topics a set of topics that are to be removed from the topic tree.
     * @return a set of topics that were <b>not</b> removed from the tree.
     */
    @Override
    public final TopicSet removeTopics(final TopicSet topics) {
        // The result lists the topics that were not removed, so an empty result means every topic
        // was removed.
        return super.removeTopics(topics);
    }
    
    /**
     * This returns a list of topics associated with this publisher.
     * 
     * @return a list of topics defined by this publisher.
     */
    @Override
    public final List<Topic> getTopics() {
        return super.getTopics();
    }
    
    /**
     * This returns a reference to the topic with the topic name specified.
     * 
     * @param topicName the name of the topic to be found.
     * @return the topic; if the topic isn't found then a null is returned.
     */
    @Override
    public final Topic getTopic(final String topicName) {
        return super.getTopic(topicName);
    }
    
    /**
     * This returns a reference to the topic object being referenced by the message passed.
     * 
     * @param topicMessage the message containing the topic identity.
     * @return the topic; if the message is null or the topic is not found then a null is returned.
     */
    @Override
    public final Topic getTopic(final TopicMessage topicMessage) {
        if (topicMessage != null) {
            // Lookup uses only the topic name in the message, exactly as getTopic(String) does.
            return getTopic(topicMessage.getTopicName());
        }
        // A null message yields null rather than an exception.
        return null;
    }
    
    /**
     * This method returns the number of topics defined for the publisher.
     * 
     * @return the total number of topics.
     */
    @Override
    public final int getNumberOfTopics() {
        return super.getNumberOfTopics();
    }
    
    /**
     * This method adds a topic loader for the topics matching the given name or pattern.
     * 
     * @param topicLoader the topic loader to be associated with the topic.
     * @param topicName the topic name or pattern.
     * @throws TopicInvalidException if the topic is not a valid topic.
     */
    @Override
    public final void addTopicLoader(final TopicLoader topicLoader, final String topicName)
        throws TopicInvalidException {
        super.addTopicLoader(topicLoader, topicName);
    }
    
    /**
     * This method removes a previously added topic loader.
     * 
     * @param topicLoader the topic loader to be removed.
     * @return <code>true</code> if a topic loader was removed.
     */
    @Override
    public final boolean removeTopicLoader(final TopicLoader topicLoader) {
        return super.removeTopicLoader(topicLoader);
    }
    
    /**
     * This method looks up the topic loader for the specified topic name.
     * 
     * @param topic the topic name.
     * @return the topic loader for the topic passed.
     */
    @Override
    public final TopicLoader getTopicLoader(final String topic) {
        return super.getTopicLoader(topic);
    }
    
    /**
     * This method indicates whether or not topic aliasing is in use.
     * 
     * @return <code>true</code> if topic aliasing is in use.
     */
    @Override
    public final boolean isTopicAliasing() {
        return super.isTopicAliasing();
    }
    
    /*
     * Subscribes clients to the given topic.
     */
    @Override
    public final void subscribeClients(final Topic topic, final boolean forceOnNoSelectors) {
        // The forceOnNoSelectors flag is passed through unchanged.
        super.subscribeClients(topic, forceOnNoSelectors);
    }
    
    /**
     * This method publishes a message to the subscribers of the topic identified within the message.
     *
     * @param message the message to be published.
     * @throws APIException if there is an error publishing the message.
     */
    @Override
    public final void publishMessage(final TopicMessage message) throws APIException {
        super.publishMessage(message);
    }
    
    /**
     * This method publishes a message exclusively to a single client.
     * 
     * @param message the message to be published.
     * @param client the client to which the message will be published.
     * @throws APIException if there is an error publishing the message.
     */
    @Override
    public final void publishExclusiveMessage(final TopicMessage message, final TopicClient client)
        throws APIException {
        super.publishExclusiveMessage(message, client);
    }
    
    /**
     * Sends a message to the specified client. No check is made that the client is known by the server.
     *
     * @param message the message to be sent to the client.
     * @param client the <code>Client</code> to which the message will be sent.
     * @return the result of sending the message to the client.
     * @throws APIException if there is an error publishing the message.
     */
    public final boolean publishSingleMessage(final TopicMessage message, final Client client) throws APIException {
        // Skips BasePublisher and sends directly through the client. The client must be non-null,
        // or a NullPointerException is thrown. The boolean is whatever Client.send returns.
        return client.send(message);
    }
    
    /**
     * This returns the statistics of this publisher.
     * 
     * @return an object representing the current publisher statistics.
     */
    @Override
    public final PublisherStatistics getStatistics() {
        return super.getStatistics();
    }

    /**
     * Empty by default, so a publisher that does not override it loads nothing here.
     */
    @Override
    protected void initialLoad() throws APIException {
    }

    /**
     * Empty by default; a subscription gets no publisher-side handling unless this is overridden.
     */
    @Override
    protected void subscription(final Client client, final Topic topic, final boolean sessionLock)
        throws APIException {
    }

    /**
     * Empty by default; an unsubscription gets no publisher-side handling unless this is
     * overridden.
     */
    @Override
    protected void unsubscription(final Client client, final Topic topic) throws APIException {
    }
    
    /**
     * By default logs a warning that the message from the client was not processed.
     * 
     * @param updateMessage the client-sent message of interest.
     * @param client The client that sent the message.
     */
    @Override
    protected void messageFromClient(final TopicMessage updateMessage, final Client client)
        throws APIException {
        // The message is dropped after this warning. A publisher that accepts client messages must
        // override this method.
        getLogger().warning("Publisher " + getPublisherName() + " did not process message from client");
    }
    
    /**
     * By default logs a warning that the message from the event publisher was not processed.
     * 
     * @param eventConnection the event Connection details.
     * @param message the <code>TopicMessage</code> sent over the <code>EventConnection</code>.
     * @throws APIException
     */
    @Override
    protected void messageFromEventPublisher(final EventConnection eventConnection, final TopicMessage message)
        throws APIException {
        // The event connection appears in the log through its toString, and the message is
        // dropped.
        getLogger().warning(
            "Publisher " + getPublisherName() + " did not process message from event publisher " + eventConnection);
    }
    
    /*
     * This method lets the publisher know that a message was not acknowledged by all targeted clients. By default
     * a warning is logged.
     */
    @Override
    public void messageNotAcknowledged(final String messageID, final List<TopicClient> unacknowledgingClients)
        throws APIException {
        // The client list must be non-null. Only its size is logged, not which clients failed to
        // acknowledge.
        getLogger().warning(
            "Publisher " + getPublisherName() + " received notification of non acknowledgement of message " + messageID
                + " by " + unacknowledgingClients.size() + " clients");
    }

    @Override
    public final PublisherServerConnection addServerConnection(
        final String connectionName, final String host, final int port)
        throws APIException {
        // Server connection management is final and delegates wholly to BasePublisher, keyed by
        // connectionName.
        return super.addServerConnection(connectionName, host, port);
    }

    @Override
    public final boolean hasServerConnection(final String connectionName) {
        // True if a connection with this name has been added and not removed.
        return super.hasServerConnection(connectionName);
    }

    @Override
    public final PublisherServerConnection getServerConnection(final String connectionName) {
        return super.getServerConnection(connectionName);
    }

    @Override
    public final boolean removeServerConnection(final String connectionName) {
        // True only if a connection was actually removed.
        return super.removeServerConnection(connectionName);
    }

    @Override
    public final List<PublisherServerConnection> getServerConnections() {
        return super.getServerConnections();
    }

    /**
     * Method to allow processing in response to <code>TopicMessage</code>s received from a connected server.
     * <p>
     * The default behaviour of this method is to log a warning that the <code>TopicMessage</code> has not been handled.
     * 
     * @param serverConnection The <code>ServerConnection</code> that originated the <code>TopicMessage</code>.
     * @param message The <code>TopicMessage</code> for processing.
     * @throws APIException Errors found while processing the <code>TopicMessage</code>.
     */
    @Override
    public void messageFromServer(final ServerConnection serverConnection, final TopicMessage message)
        throws APIException {
        // Logs this publisher through toString rather than getPublisherName, unlike the client and
        // event hooks above. The message is dropped.
        getLogger().warning("Publisher " + this + " did not handle message from server " + serverConnection);
    }

    /**
     * Method to indicate that a connection has been made with a server.
     * <p>
     * The default behaviour of this method is to log a warning that the connection event has not been handled.
     * 
     * @param serverConnection The <code>ServerConnection</code> that has been connected.
     * @throws APIException Errors found while processing the connection event.
     */
    @Override
    public void serverConnected(final ServerConnection serverConnection) throws APIException {
        // Only logs a warning; this default neither changes state nor sends anything.
        getLogger().warning("Publisher " + this + " did not handle server connected for " + serverConnection);
    }

    /**
     * Method to indicate that a connection with a server has been disconnected.
     * <p>
     * The default behaviour of this method is to log a warning that the disconnection event has not been handled.
     * 
     * @param serverConnection The <code>ServerConnection</code> that has been disconnected.
     * @throws APIException Errors found while processing the disconnection event.
     */
    @Override
    public void serverDisconnected(final ServerConnection serverConnection) throws APIException {
        // Only logs a warning; this default makes no reconnection attempt.
        getLogger().warning("Publisher " + this + " did not handle server disconnected for " + serverConnection);
    }
    
    /**
     * Adds the specified <code>ClientListener</code> for notifications of client connections and disconnections.
     * 
     * @param clientListener The <code>ClientListener</code> to add.
     * @see ClientListener
     */
    @Override
    public final void addClientListener(final ClientListener clientListener) {
        // Final; listener registration stays in BasePublisher.
        super.addClientListener(clientListener);
    }
    
    /**
     * Removes the specified <code>ClientListener</code> for notifications of client connections and disconnections.
     * 
     * @param clientListener The <code>ClientListener</code> to remove.
     */
    @Override
    public final void removeClientListener(final ClientListener clientListener) {
        // Final; listener removal stays in BasePublisher.
        super.removeClientListener(clientListener);
    }
    
    /**
     * Returns a configuration property of this publisher.
     * 
     * @param qualifiedProperty the property key.
     * @return the retrieved property.
     */
    public final String getProperty(final String qualifiedProperty) {
        // Scoped by publisher id, so the same key under two publishers can hold different values.
        return SystemProperties.getPublisherProperty(getPublisherID(), qualifiedProperty);
    }
    
    /**
     * Returns an integer configuration property of this publisher.
     * 
     * @param qualifiedProperty the property key.
     * @return the retrieved property.
     * @throws PropertyException if the property cannot be read as an integer.
     */
    public final int getIntegerProperty(final String qualifiedProperty) throws PropertyException {
        // Throws PropertyException when the stored value cannot be read as an int.
        return SystemProperties.getPublisherIntegerProperty(getPublisherID(), qualifiedProperty);
    }
    
    /**
     * Returns a boolean configuration property of this publisher.
     * 
     * @param qualifiedProperty the property key.
     * @return the retrieved property.
     * @throws PropertyException if the property cannot be read as a boolean.
     */
    public final boolean getBooleanProperty(final String qualifiedProperty) throws PropertyException {
        // Throws PropertyException when the stored value cannot be read as a boolean.
        return SystemProperties.getPublisherBooleanProperty(getPublisherID(), qualifiedProperty);
    }
    
    /**
     * Returns a list configuration property of this publisher.
     * 
     * @param qualifiedProperty the property key.
     * @return the retrieved property.
     */
    public final List<String> getListProperty(final String qualifiedProperty) {
        // Same per-publisher scoping as getProperty, returned as a list of strings.
        return SystemProperties.getPublisherListProperty(getPublisherID(), qualifiedProperty);
    }
    
    /**
     * This method sets the logging level of the publisher.
     * 
     * @param level the logging level.
     */
    @Override
    public final void setLogLevel(final java.util.logging.Level level) {
        // Final. consoleLogLevelChange below routes console changes through this method.
        super.setLogLevel(level);
    }
    
    /**
     * This method returns the gateway through which logging activity occurs.
     * 
     * @return the logger.
     */
    @Override
    public final LogWriter getLogger() {
        // Final; the default warning hooks in this class all log through this writer.
        return super.getLogger();
    }

    /**
     * Starts this publisher.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    public final void startPublisher() throws APIException {
        // Final. Subclasses react to startup through publisherStarted rather than by overriding
        // this method.
        super.startPublisher();
    }
    
    /** A placeholder HTML-text extractor; returns an empty string by default.
     * 
     * @param intendedTarget the tag identifier.
     * @return the HTML text associated with the tag.
     */
    public String processHTMLTag(final String intendedTarget) {
        // Returns an empty string, never null, unless overridden.
        return "";
    }

    /**
     * This method is called when the publisher has been started.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    protected void publisherStarted() throws APIException {
    }
    
    /**
     * This method indicates whether or not the publisher can be stopped. By default this method returns
     * <code>false</code>.
     * 
     * @return <code>true</code> if the publisher can be stopped.
     */
    @Override
    protected boolean isStoppable() {
        // Not stoppable unless a subclass overrides this to return true.
        return false;
    }
    
    /**
     * This method is used to request that a publisher is stopped.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    public final void stopPublisher() throws APIException {
        // Final. Subclasses react through publisherStopping and publisherStopped rather than by
        // overriding this method.
        super.stopPublisher();
    }
    
    /**
     * This method is called when the publisher is stopping.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    protected void publisherStopping() throws APIException {
    }
    
    /**
     * This method is called when the publisher has been stopped.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    protected void publisherStopped() throws APIException {
    }
    
    /**
     * This method is called when the publisher has been removed.
     * 
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    protected void publisherRemoved() throws APIException {
    }
    
    /**
     * This method is called when the logging level is changed by the console. By default it sets the log level.
     * 
     * @param newLevel the new logging level.
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    protected void consoleLogLevelChange(final Level newLevel) throws APIException {
        // An override that neither calls setLogLevel nor calls super leaves the level unchanged
        // when the console changes it.
        setLogLevel(newLevel);
    }
    
    /*
     * Returns true if this is an external publisher.
     */
    @Override
    public final boolean isExternal() {
        // Final pass-through to BasePublisher.
        return super.isExternal();
    }
    
    /**
     * Returns the client subscription validation policy for this publisher.
     * 
     * @return a policy instance that controls or logs permission to subscribe.
     */
    public final ClientSubscriptionValidationPolicy getClientSubscriptionValidationPolicy() {
        // The policy is fetched by publisher id on every call, not cached in this object.
        return ClientValidationPolicyManager.getSubscriptionPolicy(getPublisherID());
    }
    
    /**
     * This method returns all the clients that are subscribed to a specified topic.
     * 
     * @param topic the topic for which the clients are to be found.
     * @return a collection of client objects.
     */
    @Override
    public final List<Client> getClients(final Topic topic) {
        // Final; subscriber lookup stays in BasePublisher.
        return super.getClients(topic);
    }

    /**
     * This creates a client group with the given name.
     * 
     * @param groupName the name of the group.
     * @return the client group instance.
     * @throws APIException if an error occurs in the publisher.
     */
    @Override
    public final ClientGroup createClientGroup(final String groupName) throws APIException {
        // Final; group creation stays in BasePublisher.
        return super.createClientGroup(groupName);
    }
    
    /**
     * This returns a reference to the client group with the name specified.
     * 
     * @param groupName the name of the group.
     * @return the group; if the group isn't found then a null is returned.
     */
    @Override
    public final ClientGroup getClientGroup(final String groupName) {
        // Returns null when no group has that name.
        return super.getClientGroup(groupName);
    }
    
    /**
     * This method returns a list of group names that the client specified is a member of.
     * 
     * @param topicClient the topic client to be checked for membership.
     * @return a list of groups to which the client currently belongs; if the list is empty then the client isn't in any
     *         client group.
     */
    @Override
    public final List<String> getClientGroupMembership(final TopicClient topicClient) {
        // An empty list means the client belongs to no group.
        return super.getClientGroupMembership(topicClient);
    }
    
    /**
     * This removes a client group.
     * 
     * @param groupName the name of the client group to be removed.
     * @return <code>true</code> if the client group was removed.
     */
    @Override
    public final boolean removeClientGroup(final String groupName) {
        // True only if a group was actually removed.
        return super.removeClientGroup(groupName);
    }

    /**
     * Creates a load message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    @Override
    public final TopicMessage createLoadMessage(final String topicName) throws MessageException {
        // Passes a null buffer pool; Topic.createLoadMessage decides what null means.
        return createLoadMessage(topicName, null);
    }

    /**
     * Creates a load message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @param bufferPool The buffer pool to source buffers from.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    @Override
    public final TopicMessage createLoadMessage(final String topicName, final BufferPool bufferPool)
        throws MessageException {
        final Topic topic = getTopic(topicName);
        // A missing topic becomes a MessageException here instead of a NullPointerException on the
        // next line.
        if (topic == null) {
            throw new MessageException("Topic " + topicName + " does not exist");
        }
        return topic.createLoadMessage(bufferPool);
    }

    /**
     * Creates a delta message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    @Override
    public final TopicMessage createDeltaMessage(final String topicName) throws MessageException {
        // Passes a null buffer pool; Topic.createDeltaMessage decides what null means.
        return createDeltaMessage(topicName, null);
    }

    /**
     * Creates a delta message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @param bufferPool The buffer pool to source buffers from.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    @Override
    public final TopicMessage createDeltaMessage(final String topicName, final BufferPool bufferPool)
        throws MessageException {
        final Topic topic = getTopic(topicName);
        // A missing topic becomes a MessageException here instead of a NullPointerException on the
        // next line.
        if (topic == null) {
            throw new MessageException("Topic " + topicName + " does not exist");
        }
        return topic.createDeltaMessage(bufferPool);
    }

    /**
     * Gets the number of milliseconds the publisher will wait for client acknowledgements.
     *
     * @return The acknowledgements timeout.
     */
    @Override
    public final long getAckTimeout() {
        // Milliseconds; stays 1000 unless a positive value has been set.
        return theAckTimeout;
    }

    /**
     * Sets the number of milliseconds the publisher will wait for client acknowledgements. Only positive values will
     * have any effect.
     * 
     * @param ackTimeout The acknowledgements timeout.
     */
    @Override
    public final void setAckTimeout(final long ackTimeout) {
        // Zero and negative values are ignored silently and the previous timeout is kept. For
        // example, setAckTimeout(0) right after construction leaves 1000, while setAckTimeout(250)
        // gives 250.
        if (ackTimeout > 0L) {
            theAckTimeout = ackTimeout;
        }
    }
}
