package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.UnsubscribeAllRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link com.dortaria.diffusion.command.commands.UnsubscribeAllRequest}s.
 */
@Immutable
public final class UnsubscribeAllService implements CommandService<UnsubscribeAllRequest, Void, ClientSession> {
    private final ServerTopicSelectorParser theTopicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser a {@link ServerTopicSelectorParser} instance
     */
    public UnsubscribeAllService(ServerTopicSelectorParser topicSelectorParser) {
        theTopicSelectorParser = topicSelectorParser;
    }

    /**
     * Unlike the control services, no global permission is checked here, because the request acts
     * only on the requesting session.
     */
    @Override
    public void onRequest(ClientSession session, UnsubscribeAllRequest request, ServiceCallback<Void> callback) {
        String selectorExpression = request.getSelector();

        InternalTopicSelector selector;
        try {
            selector = theTopicSelectorParser.parse(selectorExpression);
        }
        catch (IllegalArgumentException e) {
            // An unparsable selector is reported as invalid data carrying the parser's
            // message, and the return leaves the session untouched. Other exception types are not
            // caught and propagate.
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            return;
        }

        // Removes matching subscriptions in every scope, not only one.
        session.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.REQUESTED);

        callback.respond(null);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
