package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to fetch the state of the topics that a selector selects, with
 * the conversation ID the topic loads are returned to.
 */
@Immutable
public final class FetchRequest {

    private final TopicSelector selector;
    private final ConversationId conversationID;

    /**
     * Constructor.
     *
     * @param selector the topic selector
     * @param conversationID the conversation ID
     */
    public FetchRequest(TopicSelector selector, ConversationId conversationID) {
        this.selector = selector;
        this.conversationID = conversationID;
    }

    public TopicSelector getSelector() {
        return selector;
    }

    public ConversationId getConversationID() {
        return conversationID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(selector, conversationID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchRequest)) {
            return false;
        }
        final FetchRequest other = (FetchRequest) obj;
        return selector.equals(other.selector) && conversationID.equals(other.conversationID);
    }

    @Override
    public String toString() {
        return "FetchRequest [" + selector + ", " + conversationID + "]";
    }
}
