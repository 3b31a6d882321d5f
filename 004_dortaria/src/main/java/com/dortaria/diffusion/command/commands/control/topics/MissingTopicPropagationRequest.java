package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to propagate the notification that a session selected no topic to the missing topic handlers, with the session and the selector.
 */
@Immutable
public final class MissingTopicPropagationRequest {

    private final InternalSessionId sessionId;
    private final InternalTopicSelector topicSelector;

    /**
     * Constructor.
     *
     * @param sessionId the session
     * @param topicSelector the topic selector
     */
    public MissingTopicPropagationRequest(InternalSessionId sessionId, InternalTopicSelector topicSelector) {
        this.sessionId = sessionId;
        this.topicSelector = topicSelector;
    }

    public InternalSessionId getSessionId() {
        return sessionId;
    }

    public InternalTopicSelector getTopicSelector() {
        return topicSelector;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, topicSelector);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MissingTopicPropagationRequest other = (MissingTopicPropagationRequest) o;
        return sessionId.equals(other.sessionId) && topicSelector.equals(other.topicSelector);
    }

    @Override
    public String toString() {
        return "MissingTopicPropagationRequest [" + sessionId + ", " + topicSelector + "]";
    }
}
