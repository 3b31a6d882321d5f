package com.dortaria.diffusion.data.routing;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Interface to implement for a class that publishes to topics
 * 
 *
 */
public interface Router
{
    /**
     * Publish a record to this router
     * 
     * @param message
     *            the message
     * @param priority
     *            the priority
     * @throws APIException
     *             on error
     */
    public void publish(TopicMessage message, MessagePriority priority)
        throws APIException;


    /**
     * Notifies the router that a topic has been removed from the distribution
     * tree
     * 
     * @param topicName
     *            the removed topic name
     */
    public void topicRemoved(String topicName);
}
