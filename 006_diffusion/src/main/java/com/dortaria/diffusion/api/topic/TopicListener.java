package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Listener for topic messages.
 */
public interface TopicListener {

    /**
     * @param source the object which received the message
     * @param message a topic message
     * @throws APIException
     */
    boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException;
}
