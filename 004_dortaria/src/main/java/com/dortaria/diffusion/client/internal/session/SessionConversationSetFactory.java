package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the conversation sets of one session. Every set it creates draws
 * its conversation IDs from the same generator, so a replacement set never
 * reuses an ID of the set it replaces.
 *
 */
@ThreadSafe
public final class SessionConversationSetFactory {

    private final ConversationSetFactory conversationSetFactory;
    private final ConversationIdGenerator conversationIdGenerator;

    /**
     * Constructor.
     *
     * @param conversationSetFactory the factory of conversation sets
     * @param conversationIdGenerator the generator of the session's conversation IDs
     */
    public SessionConversationSetFactory(
        ConversationSetFactory conversationSetFactory,
        ConversationIdGenerator conversationIdGenerator) {

        this.conversationSetFactory = conversationSetFactory;
        this.conversationIdGenerator = conversationIdGenerator;
    }

    /**
     * @return a new conversation set for the session
     */
    public ConversationSet newConversationSet() {
        return conversationSetFactory.create(conversationIdGenerator);
    }
}
