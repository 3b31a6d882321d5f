/*
 * Backs the root trader topic. Its load message lists the node name of each direct child topic,
 * read from the live topic tree on every call, so topics added after startup are included.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;

final class RootData extends TraderTopicDataImpl
{
    RootData(String topicName)
    {
        super(topicName);
    }
    
    @Override
    public void update(TopicMessage message) throws APIException
    {
        // Not used
    }
    
    @Override
    public TopicMessage generateLoadMessage() throws APIException
    {
        TopicMessage msg=createLoadMessage("large");

        for (Topic t : this.getTopic().getTopics())
        {
            msg.putFields(t.getNodeName());
        }
        
        return msg;
    }
    
}
