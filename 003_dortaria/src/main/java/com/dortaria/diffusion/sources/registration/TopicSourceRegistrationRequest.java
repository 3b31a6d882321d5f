package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A message from a client or server indicating that it wishes to provide
 * content for a topic tree.
 */
@Immutable @ThreadSafe
public class TopicSourceRegistrationRequest {

    private final ConversationId cid;

    private final String topicPath;

    /**
     * Constructor.
     * @param cid conversation id
     * @param topicPath the topic path to register a source for
     */
    public TopicSourceRegistrationRequest(ConversationId cid, String topicPath) {
        this.cid = cid;
        this.topicPath = topicPath;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public ConversationId getConversationId() {
        return cid;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests always hash alike. The multiplier
        // 37 separates requests for one path in different conversations.
        return topicPath.hashCode() + 37 * cid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Requires an exact class match rather than instanceof, so a subclass instance is never
        // equal to this class and equals stays symmetric.
        if (o == null || ! getClass().equals(o.getClass())) {
            return false;
        }

        TopicSourceRegistrationRequest other =
            (TopicSourceRegistrationRequest) o;

        return topicPath.equals(other.topicPath) && cid.equals(other.cid);
    }

}
