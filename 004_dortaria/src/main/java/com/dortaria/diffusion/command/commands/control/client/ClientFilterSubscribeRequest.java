package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Subscribe a session to topics identified by a filter.
 *
 * <p>Used by the client to subscribe to all topics selected by a topic
 * selector filter.
 *
 */
@Immutable
public final class ClientFilterSubscribeRequest extends AbstractFilterSubscribeRequest {

    /**
     * Constructor.
     *
     * @param sessionFilter
     * @param topicSelector
     */
    public ClientFilterSubscribeRequest(String sessionFilter, InternalTopicSelector topicSelector) {
        // Adds no fields or behaviour of its own. The session filter and topic selector are
        // handled by the parent.
        super(sessionFilter, topicSelector);
    }
}
