/*
 * Passes a topic send from a client session into that session's own onSend with the topic path,
 * content and send options from the request. It then answers with null, so the caller is not told
 * the result of the send itself.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * CommandService implementation to perform a standard Topic Send.
 */
public final class TopicSendService
        implements CommandService<SendRequest, Void, ClientSession> {
    @Override
    public void onRequest(
            final ClientSession client,
            final SendRequest request,
            final ServiceCallback<Void> callback) {

        // The topic path is passed as given; it is not resolved against any topic tree here.
        client.onSend(
                request.getTopicPath(),
                request.getContent(),
                request.getSendOptions());

        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
