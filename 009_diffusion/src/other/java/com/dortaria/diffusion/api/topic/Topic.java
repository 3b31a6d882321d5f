package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Defines a Topic and its TopicTree properties.
 */

public interface Topic extends TopicTreeNode {
    
    /**
     * Returns the Topic Name
     * @return String Name
     */
    public String getName();
    
    /**
     * Returns the Topic Provider
     * @return The Topic Provider for this Topic
     */
    public TopicProvider getTopicProvider();
    
    
    //-------------------------------------------------------------------------
    // DATA
    
    /**
     * Returns boolean indicating whether or not the Topic has attached
     * data.
     * @return Boolean indicating whether or not the Topic has attached
     * data.
     */
    public boolean hasData();
    
    /**
     * Returns the TopicData for the Topic if it has attached data; returns
     * null if this Topic does not have any data.
     * @return TopicData for the Topic
     */
    public TopicData getData();
    
    
    //-------------------------------------------------------------------------
    // REFERENCE
    
    /**
     * Sets a reference String for the Topic.
     * @param aReferenceString
     */
    public void setReference(String aReferenceString);
    
    /**
     * Returns the reference String (if set) for the Topic
     * @return String reference
     */
    public String getReference();
    
    
    //-------------------------------------------------------------------------
    // ATTACH!
    
    /**
     * Attaches an object to this Topic
     * @param anAttachment Object to attach
     * @return Object attached previously (if any)
     */
    public Object attach(Object anAttachment);
    
    /**
     * Returns the object attached to this Topic (if any)
     * @return Object attached
     */
    public Object attachment();
    
    
    //-------------------------------------------------------------------------
    // SUBSCRIBERS
    
    /**
     * Returns the current number of Diffusion Clients subscribed to this Topic.
     * @return int Number of current subscribers
     */
    public int getCurrentNumberOfSubscribers();
    
    /**
     * Returns whether or not this Topic has any currently subscribed Diffusion 
     * Clients
     * @return true if the Topic has current subscribers, otherwise false
     */
    public boolean hasSubscribers();
    
    
    //-------------------------------------------------------------------------
    // STATISTICS
    
    /**
     * Returns statistics for this Topic
     * @return TopicStatistics
     */
    public TopicStatistics getStatistics();
    
    
    //-------------------------------------------------------------------------
    // Topic MESSAGE CREATION
    
    /**
     * Creates a new Topic Load Message for this Topic.
     * @return A new TopicMessage
     */
    public TopicMessage createLoadMessage() throws MessageException;
    
    /**
     * Creates a new Topic Delta Message for this Topic.
     * @return A new TopicMessage
     */
    public TopicMessage createDeltaMessage() throws MessageException;
    
    /**
     * Creates a new Topic Load Message for this Topic using the provided
     * BufferPool.
     * @param aBufferPool BufferPool to use to create the load message
     * @return A new TopicMessage
     */
    public TopicMessage createLoadMessage(BufferPool aBufferPool) throws MessageException;
    
    /**
     * Creates a new Topic Delta Message for this Topic using the provided
     * BufferPool.
     * @param aBufferPool BufferPool to use to create the delta message
     * @return A new TopicMessage
     */
    public TopicMessage createDeltaMessage(BufferPool aBufferPool) throws MessageException;
    
    
    //-------------------------------------------------------------------------
    // Topic MESSAGE PUBLICATION
    
    /**
     * Publish the provided Message.
     * @param aMessage
     * @throws APIException If the message cannot be published
     */
    public void publishMessage(TopicMessage aMessage) throws APIException;
    
}
