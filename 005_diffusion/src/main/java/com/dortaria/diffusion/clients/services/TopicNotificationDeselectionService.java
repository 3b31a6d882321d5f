/*
 * Parses a selector expression and removes that selection from the caller's topic notification
 * listener, which the command identifies by conversation id, then acknowledges with no value. A
 * selector that fails to parse is reported as INVALID_DATA, and nothing is removed.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * A {@link CommandService} that removes a selection from a topic notification
 * listener.
 *
 */
public class TopicNotificationDeselectionService
        implements CommandService<TopicNotificationSelection, Void, ClientSession> {

    /**
     * The topic selector parser.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Create an instance.
     *
     * @param topicSelectorParser The topic selector parser.
     */
    public TopicNotificationDeselectionService(final ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        ClientSession session,
        TopicNotificationSelection command,
        ServiceCallback<Void> callback) {
        final InternalTopicSelector selector;
        try {
            // The parser signals a bad expression with IllegalArgumentException, and its message
            // becomes the failure text sent to the caller.
            selector = topicSelectorParser.parse(command.getSelectorExpression());
        } catch (IllegalArgumentException iae) {
            callback.fail(ErrorReason.INVALID_DATA, iae.getMessage());
            return;
        }
        session.removeTopicNotificationSelection(
            command.getConversationId(),
            selector);
        // Reached only after the removal call returns, so the caller sees success only once the
        // selection has been processed.
        callback.respond(null);
    }
}
