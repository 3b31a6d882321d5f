package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * This interface defines all the methods that a Topic Provider should
 * implement.
 */

public interface TopicProvider {
    
    /**
     * Return the 'root' TopicTree as the starting point for browsing, etc.
     * @return TopicTree
     */
    public TopicTree getTopicTree();
    
    
    //-------------------------------------------------------------------------
    // CREATE TOPIC
    
    /**
     * Adds a topic to the Topic Provider with the provided name.
     * @param aTopicName Name of Topic to add
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     */
    public Topic addTopic(String aTopicName) throws TopicInvalidException;
    
    /**
     * Adds a topic to the Topic Provider with the specified name and TopicData.
     * @param aTopicName Name of Topic to add
     * @param aTopicData TopicData to apply to the Topic
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     * @throws APIException if the addition of data is unsuccessful
     */
    public Topic addTopic(String aTopicName, TopicData aTopicData) throws TopicInvalidException, APIException;
    
    /**
     * Adds a topic to the Topic Provider with the specified name and object to
     * attach.
     * @param aTopicName Name of Topic to add
     * @param anAttachment object to attach to topic
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     */
    public Topic addTopic(String aTopicName, Object anAttachment) throws TopicInvalidException;
    
    /**
     * Adds a topic to the Topic Provider with the specified name underneath the
     * specified parent TopicTreeNode.
     * @param aTopicName Name of Topic to add
     * @param aParent Parent to add the topic underneath
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     */
    public Topic addTopic(String aTopicName, TopicTreeNode aParent) 
        throws TopicInvalidException;
    
    /**
     * Adds a topic to the Topic Provider with the specified name and TopicData
     * underneath the specified parent TopicTreeNode.
     * @param aTopicName Name of Topic to add
     * @param aParent parent to add the topic underneath
     * @param aTopicData Topic Data to apply before adding
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     * @throws APIException if the addition of data is unsuccessful
     */
    public Topic addTopic(String aTopicName, TopicTreeNode aParent, TopicData aTopicData) 
        throws TopicInvalidException, APIException;
    
    /**
     * Adds a topic to the Topic Provider with the specified name and object
     * underneath the specified parent TopicTreeNode.
     * @param aTopicName Name of Topic to add
     * @param aParent parent to add the topic underneath
     * @param anAttachment Object to attach to the topic
     * @return The topic which was added
     * @throws TopicInvalidException if the topic name is invalid
     */
    public Topic addTopic(String aTopicName, TopicTreeNode aParent, Object anAttachment) 
        throws TopicInvalidException;
    
    /**
     * Adds the topics specified by the TopicSet underneath the specified parent
     * @param aTopicSet TopicSet specifying topics to add
     * @param aParent parent to add the topics underneath
     * @throws TopicInvalidException if a topic name is invalid
     */
    public void addTopics(TopicSet aTopicSet, TopicTreeNode aParent) 
        throws TopicInvalidException;
 
    /**
     * Adds the topics specified by the TopicSet
     * @param aTopicSet TopicSet specifying topics to add
     * @throws TopicInvalidException if a topic name is invalid
     */
    public void addTopics(TopicSet aTopicSet) 
        throws TopicInvalidException;
    
    
    //-------------------------------------------------------------------------
    // TOPICS
    
    /**
     * Return a list of topics of this Topic Provider.
     * @return List of all Topics
     */
    public List<Topic> getTopics();
    
    /** 
     * Returns the number of topics.
     * @return int number of topics
     */
    public int getNumberOfTopics();
    
    /**
     * Returns the topic, if any, with the specified name
     * @param aTopicName Name of desired topic
     * @return Topic if it exists; null otherwise.
     */
    public Topic getTopic(String aTopicName);
    
    /**
     * Returns the topic, if any, to which the provided message relates
     * @param aTopicMessage The topic message
     * @return Topic if it exists; null otherwise.
     */
    public Topic getTopic(TopicMessage aTopicMessage);
    
    /**
     * Removes the specified Topic and its entire sub-tree.
     * To remove a Topic from the Root Topic simply pass the Topic
     * string (eg. "toaster").  To remove a subtopic on any other TopicTreeNode
     * the full path must be used (eg. "toaster/grill").
     * @param aTopicName The name of the topic to be removed
     * @return Boolean indicating whether removal was successful, ie. a topic
     * corresponding to the specified topic name was found -- true if remove is
     * successful, otherwise false if none found.
     */
    public boolean removeTopic(String aTopicName);
    
    /**
     * Removes all the topics (and subtopics) specified by the TopicSet
     * @param aTopicSet TopicSet specifying topics to remove
     * @return The TopicSet containing all topics which were removed
     */
    public TopicSet removeTopics(TopicSet aTopicSet);


    //-------------------------------------------------------------------------
    // TOPIC LOADERS
    
    /**
     * Adds a topic loader to the Topic Provider for the specified topic
     * selection.
     * @param aTopicLoader Topic Loader to add
     * @param aName Name under which to add the topic loader
     * @throws TopicInvalidException if the name is invalid
     */
    public void addTopicLoader(TopicLoader aTopicLoader, String aName) 
        throws TopicInvalidException;
    
    /**
     * Removes a Topic Loader 
     * @param aTopicLoader The Topic Loader to remove
     * @return Boolean indicating if removal was successful
     */
    public boolean removeTopicLoader(TopicLoader aTopicLoader);
    
    /**
     * @param aLoaderName the name of the loader to retrieve
     * @return the Topic Loader with the specified name; null if none exists 
     * under that name
     */
    public TopicLoader getTopicLoader(String aLoaderName);
    
    
    //-------------------------------------------------------------------------
    // TOPIC

    /** 
     * Returns whether the Topic Provider supports Topic Aliasing.
     * @return boolean indicating whether the Topic Provider supports Topic
     * Aliasing
     */
    public boolean isTopicAliasing();
    
    /**
     * Subscribes clients to the specified Topic.
     * 
     * @param aTopic Topic to which clients will be subscribed
     * @param isSendLoad Boolean indicating whether a load message
     * should be sent if the subscription is successful
     */
    public void subscribeClients(Topic aTopic, boolean isSendLoad);
    
    
    //-------------------------------------------------------------------------
    // CLIENTS GROUPS
    
    /**
     * Creates a new Client Group under the specified name.
     * @param aGroupName Name of Client Group
     * @return The created Client Group
     * @throws APIException if the Client Group cannot be created
     */
    public ClientGroup createClientGroup(String aGroupName) throws APIException;

    /**
     * Returns the Client Group, if any, for the specified name.
     * @param aGroupName Name of Client Group
     * @return The found Client Group; Null if none exists with the specified name
     */
    public ClientGroup getClientGroup(String aGroupName);
    
    /**
     * Returns the list of Client Groups (by name) to which the client is a member
     * @param aClient The Diffusion Client
     * @return The Client Group membership (by name) for the Client
     */
    public List<String> getClientGroupMembership(TopicClient aClient);    

    /**
     * Removes the Client Group matching the provided name.
     * @param aGroupName
     * @return Boolean indicating whether removal was successful
     */
    public boolean removeClientGroup(String aGroupName);
    
    
    //-------------------------------------------------------------------------
    // MESSAGE CREATION
    
    /**
     * Creates a Topic Load Message for the specified topic location
     * @param aTopicLocation Topic location for message
     * @return TopicMessage created
     */
    public TopicMessage createLoadMessage(String aTopicLocation) throws MessageException;

    /**
     * Creates a Topic Load Message for the specified topic location using the
     * provided BufferPool
     * @param aTopicLocation Topic location for message
     * @param aBufferPool BufferPool to use to create the message
     * @return TopicMessage created
     */
    public TopicMessage createLoadMessage(String aTopicLocation, BufferPool aBufferPool) throws MessageException;
    
    /**
     * Creates a Topic Delta Message for the specified topic location
     * @param aTopicLocation Topic location for message
     * @return TopicMessage created
     */
    public TopicMessage createDeltaMessage(String aTopicLocation) throws MessageException;

    /**
     * Creates a Topic Delta Message for the specified topic location using the
     * provided BufferPool
     * @param aTopicLocation Topic location for message
     * @param aBufferPool BufferPool to use to create the message
     * @return TopicMessage created
     */
    public TopicMessage createDeltaMessage(String aTopicLocation, BufferPool aBufferPool) throws MessageException;

    
    //-------------------------------------------------------------------------
    // MESSAGE PUBLICATION
    
    /**
     * Publish the provided Message.
     * 
     * @param aMessage
     * @throws APIException If the message cannot be published
     */
    public void publishMessage(TopicMessage aMessage) throws APIException;
    
    /**
     * Publish the provided Message only to the TopicClient specified.
     * 
     * @param aMessage
     * @param aClient Client to which Message will be sent
     * @throws APIException If the message cannot be published to the Client
     */
    public void publishExclusiveMessage(TopicMessage aMessage, TopicClient aClient)
        throws APIException;
    
    
    //-------------------------------------------------------------------------
    // OTHER
    
    /**
     * Sets the time window for acknowledged messages to be acknowledged.
     * @param anAckTimeout Time desired for acknowledgment in milliseconds
     */
    public void setAckTimeout(
        long anAckTimeout);
    
    /**
     * Gets the time to wait for Acknowledgments in milliseconds.
     *
     * @return long
     */
    public long getAckTimeout();

}
