/*
 * Base for topic data that finds its topic by name. getTopic looks the name up in the shared topic
 * tree on every call instead of keeping a reference. The message helpers create load or delta
 * messages for that name from a named buffer pool such as "large" or "small".
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;

/**
 * Base for topic data bound to a topic by name
 */
abstract class TraderTopicDataImpl implements TraderTopicData
{
    private   String    theTopicName;
    
    TraderTopicDataImpl(String topicName)
    {
        theTopicName=topicName;
    }
    
    final    String    getTopicName()
    {
        return theTopicName;
    }
    
    final    Topic     getTopic()
    {
        return Publishers.getTopicTree().getTopic(getTopicName());
    }
    
    
    final TopicMessage  createLoadMessage(String poolName) throws APIException
    {
        TopicMessage    msg=Publishers.createLoadMessage(getTopicName(), Buffers.getPool(poolName));
        return msg;
    }
    
    
    /**
     * Unlike createLoadMessage this is not final; NewsData adds a no-argument variant that calls
     * it with "large".
     */
    TopicMessage  createDeltaMessage(String poolName) throws APIException
    {
        TopicMessage    msg=Publishers.createDeltaMessage(getTopicName(), Buffers.getPool(poolName));
        return msg;
    }    
}
