package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A request to deregister the topic source registered under a
 * conversation.
 */
@Immutable @ThreadSafe
public class TopicSourceDeregistrationRequest
    extends AbstractTopicSourceRequest<ConversationId> {

    /**
     * @param cid the conversation id of the registration
     */
    public TopicSourceDeregistrationRequest(ConversationId cid) {
        super(cid);
    }

    /**
     * @return the ConversationId
     */
    public ConversationId getConversationId() {
        return getContext();
    }

    @Override
    public int hashCode() {
        return contextHashcode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || ! getClass().equals(o.getClass())) {
            return false;
        }

        return equalsContext(((TopicSourceDeregistrationRequest) o).getContext());
    }
}
