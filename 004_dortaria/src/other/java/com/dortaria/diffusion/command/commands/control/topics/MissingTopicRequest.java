/*
 * Holds a session id and topic selector for a missing topic request, plus an optional context
 * conversation id kept by AbstractContextInjectable. The two-argument constructor leaves the
 * context null. Equality and hashing start from the inherited versions and then add the session id
 * and selector. toString shows all three values.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.ThreadSafe;

/**
 * Request to make a missing topic propagation request.
 */
@ThreadSafe
public final class MissingTopicRequest extends AbstractContextInjectable {

    private final InternalSessionId sessionId;
    private final InternalTopicSelector topicSelector;

    /**
     * Constructor.
     */
    public MissingTopicRequest(InternalSessionId sessionId, InternalTopicSelector topicSelector) {
        this(sessionId, topicSelector, null);
    }

    /**
     * Constructor.
     */
    public MissingTopicRequest(InternalSessionId sessionId, InternalTopicSelector selector, ConversationId conversationID) {
        super(conversationID);
        this.sessionId = sessionId;
        this.topicSelector = selector;
    }

    /**
     * @return the sessionId
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the topicSelector
     */
    public InternalTopicSelector getTopicSelector() {
        return topicSelector;
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash, then folds in session id and selector with a factor of
        // 31 each; both fields must be non-null.
        int result = super.hashCode();
        result = result * 31 + sessionId.hashCode();
        result = result * 31 + topicSelector.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!super.equals(o)) {
            return false;
        }
        MissingTopicRequest other = (MissingTopicRequest)o;
        return sessionId.equals(other.sessionId) && topicSelector.equals(other.topicSelector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The output uses parentheses, prints the session id before the selector, and prints the
        // context last.
        return String.format(
            "%s(%s, %s, %s)",
            getClass().getSimpleName(),
            sessionId,
            topicSelector,
            super.getContextUnchecked());
    }
}
