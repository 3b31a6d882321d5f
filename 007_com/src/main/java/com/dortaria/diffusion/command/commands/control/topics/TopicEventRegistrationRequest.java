package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request to register a listener for the events of the topic at a path,
 * with the conversation ID the events are sent to.
 */
@Immutable
public final class TopicEventRegistrationRequest {

    private final ConversationId theConversationId;
    private final String theTopicPath;

    /**
     * Constructor.
     *
     * @param conversationId the conversation ID of the listener
     * @param topicPath the topic path
     */
    public TopicEventRegistrationRequest(ConversationId conversationId, String topicPath) {
        theConversationId = conversationId;
        theTopicPath = topicPath;
    }

    public ConversationId getConversationId() {
        return theConversationId;
    }

    public String getTopicPath() {
        return theTopicPath;
    }

    @Override
    public int hashCode() {
        return theConversationId.hashCode() * 31 + theTopicPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicEventRegistrationRequest)) {
            return false;
        }
        final TopicEventRegistrationRequest other = (TopicEventRegistrationRequest) obj;
        return theConversationId.equals(other.theConversationId) &&
            theTopicPath.equals(other.theTopicPath);
    }

    @Override
    public String toString() {
        return "TopicEventRegistrationRequest [" + theTopicPath + ", " + theConversationId + "]";
    }
}
