package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Data attached to a trader topic, able to build its load message and apply updates
 */
public interface TraderTopicData
{
    /**
     * generateLoadMessage builds the full state for a new subscriber, and update applies an
     * incoming message.
     */
    public TopicMessage generateLoadMessage() throws APIException;
    
    public void     update(TopicMessage msg) throws APIException;
    
}
