package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception thrown when a response is given for a conversation that does not
 * exist, or no longer exists.
 */
public class NoSuchConversationException
    extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param cid the conversation ID
     */
    public NoSuchConversationException(ConversationId cid) {
        super("No such conversation: " + cid);
    }

}
