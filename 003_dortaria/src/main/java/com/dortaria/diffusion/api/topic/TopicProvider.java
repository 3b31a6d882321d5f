package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Diffusion TopicProvider API.
 *
 * <p>This interface represents the functionality offered to applications
 * implementing topic providers: adding and removing topics, managing topic
 * loaders and client groups, and creating and publishing messages.</p>
 *
 * <p>Each {@code TopicProvider} has an associated {@linkplain TopicTree}.</p>
 *
 * @see #createDeltaMessage(String)
 * @see #createLoadMessage(String)
 * @see #getTopicTree()
 * @see #removeTopic(String)
 * @see #publishMessage(TopicMessage)
 * @see #publishMessage(TopicMessage, MessagePriority)
 * @see #publishExclusiveMessage(TopicMessage, TopicClient)
 * @see #publishExclusiveMessage(TopicMessage, TopicClient, MessagePriority)
 */
public interface TopicProvider
{
    /**
     * Get the {@link TopicTree} being used by the Topic Provider.
     *
     * @return the {@link TopicTree} being used by the Topic Provider.
     */
    public TopicTree getTopicTree();

    /**
     * Add a topic with a given name.
     *
     * @param topicName name of topic to be added
     * @return the Topic added
     * @throws TopicInvalidException if the request is invalid
     * @see #addTopicLoader(TopicLoader, String)
     * @see #addTopic(String, TopicTreeNode)
     * @see #addTopics(TopicSet)
     * @see #addTopics(TopicSet, TopicTreeNode)
     */
    Topic addTopic(String topicName) throws TopicInvalidException;

    /**
     * Add a topic with a given name beneath the {@link TopicTreeNode}
     * specified as the context.
     *
     * @param topicName name of topic to be added
     * @param context to which to add the Topic
     * @return the Topic added
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName,
        TopicTreeNode context) throws TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicDefinition}.
     *
     * @param topicName  name of the topic to be added
     * @param definition definition of the topic
     * @return the Topic added
     * @throws APIException on error
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName,
        TopicDefinition definition) throws APIException, TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicDefinition}
     * beneath the {@link TopicTreeNode} specified as the context.
     *
     * @param topicName  name of the topic to be added
     * @param context    to which to add the Topic
     * @param definition definition of the topic
     * @return the Topic added
     * @throws APIException on error
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName,
        TopicTreeNode context,
        TopicDefinition definition) throws APIException, TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicDetails}.
     *
     * @param topicName  name of the topic to be added
     * @param definition details of the topic
     * @return the Topic added
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName, TopicDetails definition) throws TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicDetails}
     * beneath the {@link TopicTreeNode} specified as the context.
     *
     * @param topicName  name of the topic to be added
     * @param context    to which to add the Topic
     * @param definition details of the topic
     * @return the Topic added
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName,
        TopicTreeNode context,
        TopicDetails definition) throws TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicData}.
     *
     * @param topicName  name of the topic to be added
     * @param topicValue data for the topic to be added
     * @return the Topic added
     * @throws APIException on error
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName, TopicData topicValue) throws APIException, TopicInvalidException;

    /**
     * Add a topic with a given name and the supplied {@link TopicData}
     * beneath the {@link TopicTreeNode} specified as the context.
     *
     * @param topicName  name of the topic to be added
     * @param context    to which to add the Topic
     * @param topicValue data for the topic to be added
     * @return the Topic added
     * @throws APIException on error
     * @throws TopicInvalidException if the request is invalid
     */
    Topic addTopic(String topicName,
        TopicTreeNode context,
        TopicData topicValue) throws APIException, TopicInvalidException;

    /**
     * Add multiple topics to the specified context.
     *
     * @param topicSet set of topics to be added
     * @param context context in which to add
     * @throws TopicInvalidException if the request is invalid
     */
    void addTopics(TopicSet topicSet, TopicTreeNode context) throws TopicInvalidException;

    /**
     * Add multiple topics.
     *
     * @param topicSet set of topics to be added
     * @throws TopicInvalidException if the request is invalid
     * @see #addTopics(com.dortaria.diffusion.api.topic.TopicSet, TopicTreeNode)
     */
    void addTopics(TopicSet topicSet) throws TopicInvalidException;

    /**
     * Get a list of the topics.
     *
     * @return a list of topics
     */
    List<Topic> getTopics();

    /**
     * Return the number of topics.
     *
     * @return number of topics
     */
    public int getNumberOfTopics();

    /**
     * Get the {@link Topic} matching the supplied topic name.
     *
     * @param name topic to be found
     * @return the matching topic
     */
    Topic getTopic(String name);

    /**
     * Get the {@link Topic} matching the supplied message.
     *
     * @param message message to be matched
     * @return the matching topic
     */
    Topic getTopic(TopicMessage message);

    /**
     * Remove the specified topic.
     *
     * @param topicName topic name to be removed
     * @return whether the topic was removed
     */
    boolean removeTopic(String topicName);

    /**
     * Remove the topics defined in the supplied {@link TopicSet}.
     *
     * @param topicSet {@link TopicSet} containing the topics to be removed
     * @return a set of topics
     */
    TopicSet removeTopics(TopicSet topicSet);

    /**
     * Add the specified loader for topics in the named context.
     *
     * @param loader TopicLoader to be added
     * @param contextName name of the context in which the loader is valid
     * @throws TopicInvalidException if the request is invalid
     * @see #getTopicLoader(String)
     * @see #removeTopicLoader(TopicLoader)
     */
    void addTopicLoader(TopicLoader loader, String contextName) throws TopicInvalidException;

    /**
     * Remove a previously added loader.
     *
     * @param loader TopicLoader to be removed
     * @return whether the loader was removed
     * @see #getTopicLoader(String)
     */
    boolean removeTopicLoader(TopicLoader loader);

    /**
     * Get the {@link TopicLoader} for the given name.
     *
     * @param name the name
     * @return the {@link TopicLoader}
     * @see #addTopicLoader(TopicLoader, String)
     * @see #removeTopicLoader(TopicLoader)
     */
    TopicLoader getTopicLoader(String name);

    /**
     * Return whether topic aliasing is in use.
     *
     * @return the state of topic aliasing
     */
    boolean isTopicAliasing();

    /**
     * Request subscription of clients to the supplied topic.
     *
     * @param topic the topic to which to subscribe
     * @param includeDescendants whether descendants are also included
     */
    void subscribeClients(Topic topic, boolean includeDescendants);

    /**
     * Create a named {@link ClientGroup}.
     *
     * @param groupName group name
     * @return the ClientGroup with the specified name
     * @throws APIException on error
     * @see #getClientGroupMembership(TopicClient)
     */
    ClientGroup createClientGroup(String groupName) throws APIException;

    /**
     * Return the named {@link ClientGroup}.
     *
     * @param name client group to be obtained
     * @return the client group
     */
    ClientGroup getClientGroup(String name);

    /**
     * Get the names of the client groups to which the given client belongs.
     *
     * @param client the {@link TopicClient}
     * @return list of {@link ClientGroup} names to which the client belongs
     */
    List<String> getClientGroupMembership(TopicClient client);

    /**
     * Remove the named {@link ClientGroup}.
     *
     * @param groupName name of {@link ClientGroup} to be removed
     * @return whether the group was removed
     */
    boolean removeClientGroup(String groupName);

    /**
     * Create a load {@link TopicMessage} suitable for publication.
     *
     * @param topicName topic name to use in load message
     * @return a load {@link TopicMessage}
     * @throws MessageException if message for given topic cannot be created
     * @see #createLoadMessage(String, int)
     * @see #createDeltaMessage(String)
     * @see #publishMessage(TopicMessage)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    TopicMessage createLoadMessage(String topicName) throws MessageException;

    /**
     * Create a load {@link TopicMessage} with a specified capacity for
     * publication.
     *
     * @param topicName topic name to use in load message
     * @param capacity message capacity
     * @return a load {@link TopicMessage}
     * @throws MessageException if message for given topic cannot be created
     * @see #createLoadMessage(String)
     * @see #createDeltaMessage(String, int)
     * @see #publishMessage(TopicMessage)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    TopicMessage createLoadMessage(String topicName,
        int capacity) throws MessageException;

    /**
     * Create a delta {@link TopicMessage} suitable for publication.
     *
     * @param topicName topic name to use in delta message
     * @return a delta {@link TopicMessage}
     * @throws MessageException if message for given topic cannot be created
     * @see #createDeltaMessage(String, int)
     * @see #createLoadMessage(String)
     * @see #publishMessage(TopicMessage)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    TopicMessage createDeltaMessage(String topicName)
            throws MessageException;

    /**
     * Create a delta {@link TopicMessage} with a specified capacity for
     * publication.
     *
     * @param topicName topic name to use in delta message
     * @param capacity message capacity
     * @return a delta {@link TopicMessage}
     * @throws MessageException if message for given topic cannot be created
     * @see #createLoadMessage(String)
     * @see #createDeltaMessage(String, int)
     * @see #publishMessage(TopicMessage)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    TopicMessage createDeltaMessage(String topicName,
        int capacity) throws MessageException;

    /**
     * Publish the supplied {@link TopicMessage}.
     *
     * @param message to be published
     * @throws APIException on error
     * @see #publishMessage(TopicMessage, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    void publishMessage(TopicMessage message) throws APIException;

    /**
     * Publish the supplied {@link TopicMessage} to a single client.
     *
     * @param message to be published
     * @param client to be published to
     * @throws APIException on error
     * @see #publishMessage(TopicMessage, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    void publishExclusiveMessage(TopicMessage message,
        TopicClient client) throws APIException;

    /**
     * Publish the supplied {@link TopicMessage} with the given priority.
     *
     * @param message to be published
     * @param priority of the message to be published
     * @throws APIException on error
     * @see #publishMessage(TopicMessage)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    void publishMessage(TopicMessage message,
        MessagePriority priority) throws APIException;

    /**
     * Publish the supplied {@link TopicMessage} to a single client with the
     * given priority.
     *
     * @param message to be published
     * @param client to be published to
     * @param priority of the message to be published
     * @throws APIException on error
     * @see #publishMessage(TopicMessage)
     * @see #publishMessage(TopicMessage, MessagePriority)
     * @see #publishExclusiveMessage(TopicMessage, TopicClient)
     */
    void publishExclusiveMessage(TopicMessage message,
        TopicClient client,
        MessagePriority priority) throws APIException;

    /**
     * Set the timeout for acknowledgements.
     *
     * @param milliSeconds timeout for acknowledgement
     */
    void setAckTimeout(long milliSeconds);

    /**
     * Get the timeout for acknowledgements.
     *
     * @return timeout in milliseconds
     */
    long getAckTimeout();
}
