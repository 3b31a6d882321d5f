package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.InternalMessage;

/**
 * Subinterface for {@link TopicMessage} to expose additional internal values.
 * 
 */
public interface InternalTopicMessage extends TopicMessage, InternalMessage
{
    /**
     * @return the topic id.
     */
    int getTopicId();

    /**
     * @return the topic path.
     */
    String getTopicPath();

    /**
     * Create an internal duplicate of this message.
     * 
     * @return duplicate of this message.
     */
    InternalTopicMessage internalDuplicate();
    
    /**
     * Create an internal duplicate of this message.
     * 
     * @param newTopicPath
     * 
     * @param newTopicId
     * 
     * @return duplicate of this message.
     */
    InternalTopicMessage internalDuplicate(
        String newTopicPath,
        int newTopicId);

    
    /**
     * @return the message body (or null when none was set)
     */
    IBytes getBody();
}
