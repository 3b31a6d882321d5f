package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * A {@link CommandService} that adds a selection to a topic notification listener.
 *
 */
public class TopicNotificationSelectionService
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
    public TopicNotificationSelectionService(final ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    public void onRequest(
        ClientSession session,
        TopicNotificationSelection command,
        ServiceCallback<Void> callback) {
        // Assigned only inside the try, so the catch branch has to return rather than fall through
        // with no selector.
        final InternalTopicSelector selector;
        try {
            selector = topicSelectorParser.parse(command.getSelectorExpression());
        } catch (IllegalArgumentException iae) {
            // A selector that does not parse is reported as INVALID_DATA with the
            // parser's message, and the listener's selections are left as they were.
            callback.fail(ErrorReason.INVALID_DATA, iae.getMessage());
            return;
        }
        // The selection is tied to the listener by its conversation id. The acknowledgement
        // follows at once, without any result from the session being checked.
        session.addTopicNotificationSelection(
            command.getConversationId(),
            selector);
        callback.respond(null);
    }
}
