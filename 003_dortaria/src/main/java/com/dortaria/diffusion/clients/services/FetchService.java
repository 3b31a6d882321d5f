package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.fetch.FetchRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Service to perform a fetch request.
 */
public class FetchService
        implements CommandService<FetchRequest, Void, ClientSession> {

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a ClientSession should not block in any manner as these
     * will be executed on a client thread - blocking a client thread has a
     * significant performance impact, and is strongly discouraged.
     */
    @Override
    public void onRequest(
            final ClientSession client,
            final FetchRequest command,
            final ServiceCallback<Void> callback) {

        // The cast requires the decoded selector to be an InternalTopicSelector. Any other
        // implementation throws ClassCastException before anything is fetched.
        final InternalTopicSelector selector =
                (InternalTopicSelector) command.getSelector();
        final ConversationId cid = command.getConversationID();
        client.fetch(selector, cid);
        // The reply carries no data; fetch is given the conversation id, not the callback.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
