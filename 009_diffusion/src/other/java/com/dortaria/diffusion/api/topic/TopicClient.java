package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientConnection;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * A Diffusion Client that has (and is) subscribed to Topics from the Diffusion
 * Server.
 * Through this interface, the DiffusionClient can be subscribed/unsubscribed
 * from any Topic and receive all the Message properties for the Topic.
 */

public interface TopicClient extends ClientConnection {

    /**
     * Send a message to the client. If the client has not subscribed to any
     * of the topic locations within the Message the message will be ignored;
     * otherwise, it will be sent to the client.
     * 
     * @param aMessage Message to send
     * @return True if message is accepted for queueing; otherwise returns false
     * @throws APIException If the message cannot be sent
     */
    public boolean send(TopicMessage aMessage) throws APIException;
    
    /**
     * Subscribe client to the topic.
     * 
     * @param aTopic Topic to subscribe
     * @param isSendLoad If true, a load message will be sent for the topic
     * @return boolean indicating whether client was already subscribed
     */
    public boolean subscribe(Topic aTopic, boolean isSendLoad);
    
    /**
     * Subscribe client to the provided set of topics.
     * 
     * @param aTopicSet Set of topics to subscribe
     * @param isSendLoad If true, a load messages will be sent for all topics
     * @return List of topics already subscribed to.
     */
    public List<Topic> subscribe(TopicSet aTopicSet, boolean isSendLoad);
    

    
    /**
     * Unsubscribe client from the topic.
     * 
     * @param aTopic Topic to unsubscribe
     * @return boolean indicating whether client was subscribed
     */
    public boolean unsubscribe(Topic aTopic);
    
    /**
     * Unsubscribe client from a set of topics
     * @param aTopicSet Topics to unsubscribe
     * @return List of topics from which the client was subscribed
     */
    public List<Topic> unsubscribe(TopicSet aTopicSet);
    
    /**
     * Returns list of topics to which client is subscribed.
     * 
     * @return List of topics to which client is subscribed.
     */
    public List<Topic> getTopics();
    
    /**
     * Determines whether the client subscribed to the topic.
     * 
     * @param aTopic Topic whose subscription state to determine
     * @return boolean indicating whether client is subscribed to topic
     */
    public boolean isSubscribed(Topic aTopic);
    
    /**
     * Determines whether the client is interested in the Topic.
     * 
     * This method returns true if the client subscribed to the
     * topic or to a selector which selects the topic; otherwise false.
     * 
     * @param aTopic Topic whose interest state to determine
     * @return boolean indicating whether client is interested in (if not actually
     * subscribed to) the topic
     */
    public boolean selectsTopic(Topic aTopic);
    
    /**
     * Removes the client from all groups it is a member of
     *
     */
    public void removeFromClientGroups();

    
    //-------------------------------------------------------------------------
    // ATTACH
    
    /**
     * Sets a reference String for the client.
     *
     * @param aReferenceString The reference String
     */
    public void setReference(String aReferenceString);
    
    /**
     * Returns the reference String (if any) attached to the client
     * @return String
     */
    public String getReference();
    
    
    //-------------------------------------------------------------------------
    // ATTACHMENT
    
    /**
     * Attaches an object to the client
     * @param anAttachment Object to attach
     * @return Object attached previously (if any)
     */
    public Object attach(Object anAttachment);
    
    /**
     * Returns the object attached to the Client (if any)
     * @return Attached object
     */
    public Object attachment();

    //-------------------------------------------------------------------------
    // CREDENTIALS
    
    /**
     * Get the users credentials
     * 
     * @return the credentials of the user
     */
    public Credentials getCredentials();
    
    
}
