package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * Exception thrown when a conversation ID is being created,
 * but there is no IDs left.
 */
public class ConversationIdsExhausted
    extends UncheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param idGenerator {@link ConversationIdGenerator}
     */
    public ConversationIdsExhausted(ConversationIdGenerator idGenerator) {
        // The generator's toString is included so the message identifies which generator ran out.
        super(String.format(
            "The converstation IDs for the generator %s have been exhausted",
            idGenerator));
    }

}
