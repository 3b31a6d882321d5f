package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Service for subscribing Diffusion clients to topics.
 *
 */
@Immutable
public final class SubscriptionService
        implements CommandService<TopicSelectionRequest, Void, ClientSession> {

    /**
     * The topic selector parser.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser The topic selector parser.
     */
    public SubscriptionService(final ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    /**
     * @see CommandService#onRequest(Object, Object, CommandService.ServiceCallback)
     */
    @Override
    public void onRequest(
        final ClientSession client,
        final TopicSelectionRequest command,
        final ServiceCallback<Void> callback) {

        // Assigned only inside the try, so the catch branch has to return rather than fall through
        // with no selector.
        final InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(command.getTopicSelector());
        } catch (IllegalArgumentException iae) {
            // A selector that does not parse is reported as INVALID_DATA with the
            // parser's message, and no subscription is attempted.
            callback.fail(ErrorReason.INVALID_DATA, iae.getMessage());
            return;
        }
        // The response is sent from the completion callback given to subscribe, not straight after
        // this call returns.
        client.subscribe(
            selector,
            command.getScope(),
            () -> callback.respond(null));
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
