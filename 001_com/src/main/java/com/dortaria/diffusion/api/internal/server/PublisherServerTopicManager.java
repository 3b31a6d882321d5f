package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.server.PublisherServer;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.topic.TopicImpl;
import com.dortaria.diffusion.topic.TopicManager;
import com.dortaria.diffusion.topic.TopicTreeNodeImpl;

/**
 * The topic manager for a PublisherServer's topics.
 */
public final class PublisherServerTopicManager extends TopicManager {

    /**
     * The PublisherServer that this is the topic manager for.
     */
    private PublisherServer thePublisherServer;

    /**
     * Constructor.
     * 
     * @param publisherServer
     * @param topicTree
     */
    public PublisherServerTopicManager( PublisherServer publisherServer , TopicTree topicTree ) {
        super( topicTree );
        thePublisherServer = publisherServer;
    }

    /**
     * Get the PublisherServer that this TopicManager is managing.
     * 
     * @return PublisherServer
     */
    PublisherServer getPublisherServer() {
        return thePublisherServer;
    }

    @Override
    protected TopicImpl createTopic( String topicName ,
            TopicTreeNodeImpl parent ,
            TopicData data ,
            Object attachment )
    throws TopicInvalidException {
        // Every topic this manager creates is a PublisherServerTopic; the cast in
        // getPublisherServerTopic depends on this override.
        return new PublisherServerTopic( topicName , parent , data , attachment , thePublisherServer );
    }

    /**
     * Get the PublisherServerTopic for the specified topic name.
     * 
     * @param topicName
     * @return PublisherServerTopic | null
     */
    PublisherServerTopic getPublisherServerTopic( String topicName ) {
        // An unknown name yields null, since casting null gives null; publishMessage treats that
        // as "not registered".
        return (PublisherServerTopic) getTopic( topicName );
    }

}
