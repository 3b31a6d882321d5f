package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * A request to select, or deselect, the topics of a selector expression for
 * the topic notification listener with the given conversation ID.
 */
@Immutable
public final class TopicNotificationSelection {

    private final ConversationId theConversationId;
    private final String theSelectorExpression;

    /**
     * Constructor.
     *
     * @param conversationId the conversation ID of the listener
     * @param selectorExpression the topic selector expression
     */
    public TopicNotificationSelection(ConversationId conversationId, String selectorExpression) {
        theConversationId = conversationId;
        theSelectorExpression = selectorExpression;
    }

    public ConversationId getConversationId() {
        return theConversationId;
    }

    public String getSelectorExpression() {
        return theSelectorExpression;
    }

    @Override
    public int hashCode() {
        return theConversationId.hashCode() * 31 + theSelectorExpression.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicNotificationSelection)) {
            return false;
        }
        final TopicNotificationSelection other = (TopicNotificationSelection) obj;
        return theConversationId.equals(other.theConversationId) &&
            theSelectorExpression.equals(other.theSelectorExpression);
    }

    @Override
    public String toString() {
        return "TopicNotificationSelection [" + theSelectorExpression + ", " + theConversationId + "]";
    }
}
