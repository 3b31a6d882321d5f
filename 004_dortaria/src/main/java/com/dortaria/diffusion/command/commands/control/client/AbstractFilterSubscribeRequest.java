package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Abstract base class for requests to subscribe the sessions that a filter
 * selects to, or unsubscribe them from, the topics that a selector selects.
 */
@Immutable
abstract class AbstractFilterSubscribeRequest {

    /**
     * The session filter.
     */
    private final String sessionFilter;

    /**
     * The topic selector.
     */
    private final InternalTopicSelector topicSelector;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param topicSelector the topic selector
     */
    protected AbstractFilterSubscribeRequest(
        final String sessionFilter,
        final InternalTopicSelector topicSelector) {
        this.sessionFilter = sessionFilter;
        this.topicSelector = topicSelector;
    }

    /**
     * @return the session filter
     */
    public final String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the topic selector
     */
    public final InternalTopicSelector getTopicSelector() {
        return topicSelector;
    }

    @Override
    public final int hashCode() {
        return sessionFilter.hashCode() * 31 + topicSelector.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AbstractFilterSubscribeRequest other = (AbstractFilterSubscribeRequest) o;
        return sessionFilter.equals(other.sessionFilter) &&
            topicSelector.equals(other.topicSelector);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " [" + sessionFilter + ", " + topicSelector + "]";
    }
}
