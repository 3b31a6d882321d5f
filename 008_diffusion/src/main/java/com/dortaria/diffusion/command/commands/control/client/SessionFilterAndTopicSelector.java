package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * Request to subscribe or unsubscribe the sessions that a session filter
 * selects: the filter and a topic selector expression.
 */
@Immutable
public final class SessionFilterAndTopicSelector {

    /** The session filter. */
    private final String sessionFilter;
    /** The topic selector expression. */
    private final String topicSelector;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param topicSelector the topic selector expression
     */
    public SessionFilterAndTopicSelector(String sessionFilter, String topicSelector) {
        this.sessionFilter = sessionFilter;
        this.topicSelector = topicSelector;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the topic selector expression
     */
    public String getTopicSelector() {
        return topicSelector;
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]", getClass().getSimpleName(), sessionFilter, topicSelector);
    }
}
