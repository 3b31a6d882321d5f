package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.server.PublisherServer;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.topic.TopicImpl;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a specialization of a Topic: it keeps its subscribing clients keyed by client ID.
 */
public final class PublisherServerTopic extends TopicImpl {

    /**
     * Keyed by client ID, so one entry per ID. Insertion order is kept, so publishes reach
     * subscribers in subscription order; re-adding an ID keeps its original position.
     */
    private Map<String , PublisherServerClient> theSubscribers = new LinkedHashMap<>();

    private PublisherServer thePublisherServer;

    /**
     * Constructor.
     * 
     * @param topicName
     * @param parent
     * @param data
     * @param attachment
     * @param publisherServer 
     * @throws TopicInvalidException
     */
    public PublisherServerTopic( String topicName ,
            TopicTreeNodeImpl parent ,
            TopicData data ,
            Object attachment ,
            PublisherServer publisherServer )
    throws TopicInvalidException {
        super( topicName , parent , data , attachment , false );
        thePublisherServer = publisherServer;
    }

    /**
     * Return the TopicProvider that this Topic is registered with.
     * 
     * @return TopicProvider
     */
    @Override
    public TopicProvider getTopicProvider() {
        return thePublisherServer;
    }

    /**
     * Return the current number of subscribers to this Topic.
     * 
     * @return int
     */
    @Override
    public int getCurrentNumberOfSubscribers() {
        return theSubscribers.size();
    }

    /**
     * Indicates if this Topic has any subscribers.
     * 
     * @return boolean
     */
    @Override
    public boolean hasSubscribers() {
        return !theSubscribers.isEmpty();
    }

    /**
     * Indicates if the Client is subscribed to this topic
     * 
     * @param client
     * @return boolean
     */
    synchronized boolean hasSubscriber( PublisherServerClient client ) {
        if ( client != null ) {
            // A null client is never a subscriber.
            return theSubscribers.containsKey( client.getClientID() );
        }
        return false;
    }

    /**
     * Add a client as a subscriber to this Topic.
     * 
     * @param client
     * @return boolean - true if the subscriber was a new one;
     *  false if the subscriber was already subscribed to this Topic.
     */
    synchronized boolean addSubscriber( PublisherServerClient client ) {
        // A second add with the same ID returns false but replaces the stored client object with
        // the new one.
        return theSubscribers.put( client.getClientID() , client ) == null;
    }

    /**
     * Remove the specified client from this Topic.
     * 
     * @param client
     * @return boolean - true if the client was removed; false if it wasn't on the topic
     */
    synchronized boolean removeSubscriber( PublisherServerClient client ) {
        // Removal is by ID, so any client object with the same ID removes the entry.
        return theSubscribers.remove( client.getClientID() ) != null;
    }

    /**
     * Publish this message to the subscribers on this Topic.
     * 
     * @param message
     * @param excludeClient - the client to be excluded or null to include all clients
     * 
     * @return int - the number of Connections the Message was send to.
     */
    synchronized int publishMessage( TopicMessage message , TopicClient excludeClient ) {
        // Synchronized with add and remove, so the subscriber set cannot change mid-publish; every
        // sendMessage runs while holding this topic's lock.
        if ( excludeClient == null ) {
            return doBroadcast( message );
        }
        return doExclusive( message , excludeClient );
    }

    /**
     * Broadcast the message to all subscribers.
     * 
     * @param message
     * @return int
     */
    private int doBroadcast( TopicMessage message ) {
        int numberSent = 0;
        for ( PublisherServerClient subscriber : theSubscribers.values() ) {
            // Only sends that return true are counted, so the result can be less than the
            // subscriber count.
            if ( subscriber.sendMessage( message ) ) {
                numberSent++;
            }
        }
        return numberSent;
    }

    /**
     * Publish to all clients except the <code>excludeClient</code>.
     * 
     * @param message
     * @param excludeClient
     * @return int
     */
    private int doExclusive( TopicMessage message , TopicClient excludeClient ) {
        int numberSent = 0;
        String excludeID = excludeClient.getClientID();
        for ( PublisherServerClient subscriber : theSubscribers.values() ) {
            // Exclusion compares client IDs, not object identity. An excluded client that is not
            // subscribed simply changes nothing.
            if ( !excludeID.equals( subscriber.getClientID() ) && subscriber.sendMessage( message ) ) {
                numberSent++;
            }
        }
        return numberSent;
    }

}
