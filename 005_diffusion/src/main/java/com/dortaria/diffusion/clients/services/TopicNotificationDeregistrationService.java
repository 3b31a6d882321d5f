/*
 * Removes the calling session's topic notification listener that is identified by the conversation
 * id, then acknowledges with no value.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Service that deregisters a topic notification listener.
 */
public class TopicNotificationDeregistrationService
    implements CommandService<ConversationId, Void, ClientSession> {

    @Override
    public void onRequest(
        ClientSession session,
        ConversationId cid,
        ServiceCallback<Void> callback) {

        // The removal happens before the reply, so the acknowledgement follows the change.
        session.removeTopicNotificationListener(cid);
        callback.respond(null);
    }
}
