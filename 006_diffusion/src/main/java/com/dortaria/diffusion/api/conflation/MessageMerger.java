package com.dortaria.diffusion.api.conflation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Provides a convenient way to define how to merge two TopicMessage objects
 * into a single message.
 *
 */
public interface MessageMerger {

    /**
     * Merges two message into one.  Note that the semantics of a merged
     * message are defined by the implementation.
     *
     * @param oldMsg the message held by the topic
     * @param newMsg the message sent by service
     * @return a resulting merged message, to be stored in the topic
     * @throws APIException if errors occurred
     */
    TopicMessage merge(TopicMessage oldMsg, TopicMessage newMsg)
        throws APIException;
}
