/*
 * Request for a filter unsubscribe that adds no state of its own; the session filter and topic
 * selector it carries are held by AbstractFilterSubscribeRequest.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Request for ClientFilterUnsubscribeCommand.
 *
 */
@Immutable
public final class ClientFilterUnsubscribeRequest extends
    AbstractFilterSubscribeRequest {

    /**
     * Constructor.
     *
     * @param sessionFilter
     * @param topicSelector
     */
    public ClientFilterUnsubscribeRequest(
        String sessionFilter,
        InternalTopicSelector topicSelector) {
        super(sessionFilter, topicSelector);
    }
}
