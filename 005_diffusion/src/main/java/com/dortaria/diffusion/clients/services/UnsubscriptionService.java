/*
 * Unsubscribes the requesting session from topics matched by a selector within the request's
 * scope: the selector string is parsed, a parse failure is reported as invalid data, and otherwise
 * the session is unsubscribed and an empty reply is sent. No permission check is made here.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link TopicSelectionRequest}s.
 */
@Immutable
public class UnsubscriptionService
    implements CommandService<TopicSelectionRequest, Void, ClientSession> {

    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser a {@link ServerTopicSelectorParser} instance
     */
    public UnsubscriptionService(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        ClientSession session,
        TopicSelectionRequest request,
        ServiceCallback<Void> callback) {

        InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(request.getTopicSelector());
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the parser becomes an INVALID_DATA failure carrying
            // its message; returning leaves the session unchanged, and other exception types
            // propagate.
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            return;
        }

        // Only the scope named by the request is affected, with REQUESTED given as the reason.
        session.unsubscribe(selector, request.getScope(), Topics.UnsubscribeReason.REQUESTED);
        // The reply type is Void, so null is the only value to send.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
