package com.dortaria.diffusion.api.internal.conflation;

import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * The default matching function for enqueued publication messages. Every
 * queued message matches the new message.
 */
public final class DefaultMessageMatcher implements MessageMatcher {

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.conflation.MessageMatcher
     *      #matches(com.dortaria.diffusion.api.message.TopicMessage,
     *               com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    public boolean matches(TopicMessage queuedMessage,
            TopicMessage newMessage) {
        // The arguments are ignored, so every queued message matches, including when either
        // argument is null.
        return true;
    }
}
