package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;

/**
 * 
 * This extension of the Topic interface allows different topic types to be
 * managed using a common structure. Each topic is assigned a "number".
 * 
 * @see Topic
 * 
 */
public interface NumberedTopic extends Topic {

    /**
     * Returns the topic number.
     * 
     * @return the topic number
     */
    public int getTopicNumber();
}
