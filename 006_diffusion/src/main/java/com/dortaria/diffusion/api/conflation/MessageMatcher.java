package com.dortaria.diffusion.api.conflation;

import com.dortaria.diffusion.api.internal.conflation.DefaultMessageMatcher;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * The MessageMatcher interface provides method to overload the conflation
 * algorithm in Bridge Topics.
 *
 */
public interface MessageMatcher {

    /**
     * Defines the behaviour of the conflation algorithm.
     *
     * @param newMessage the new message
     * @param oldMessage the old message
     * @return true if the messages are matching
     */
    boolean matches(TopicMessage newMessage, TopicMessage oldMessage);

    /**
     * A default implementation of MessageMatcher.
     */
    MessageMatcher DEFAULT = new DefaultMessageMatcher();
}
