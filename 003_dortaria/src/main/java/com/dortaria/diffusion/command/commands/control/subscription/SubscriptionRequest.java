/*
 * Pairs a session with a topic selector as one immutable value. Equals and hashCode both use the
 * two fields, so equal requests hash alike and can serve as map keys or set members.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to subscribe a session to, or unsubscribe it from, the topics that a selector selects.
 */
@Immutable
public final class SubscriptionRequest {

    private final SessionId sessionId;
    private final TopicSelector topicSelector;

    /**
     * Constructor.
     *
     * @param sessionId the session
     * @param topicSelector the topic selector
     */
    public SubscriptionRequest(SessionId sessionId, TopicSelector topicSelector) {
        this.sessionId = sessionId;
        this.topicSelector = topicSelector;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public TopicSelector getTopicSelector() {
        return topicSelector;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates nulls, but equals calls equals on the fields, so both fields must
        // be non-null for equality checks to work.
        return Objects.hash(sessionId, topicSelector);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class check; because the class is final, this matches instanceof except for
        // null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SubscriptionRequest other = (SubscriptionRequest) o;
        return sessionId.equals(other.sessionId) && topicSelector.equals(other.topicSelector);
    }

    @Override
    public String toString() {
        return "SubscriptionRequest [" + sessionId + ", " + topicSelector + "]";
    }
}
