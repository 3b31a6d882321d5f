/*
 * Turns each incoming send request into a call on the message listener given at construction. The
 * listener gets the topic path, the content and a ReceiveContext built from the request's
 * send-option headers, and the request is then acknowledged with an empty reply.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Receives sent messages and forwards them to the TopicRouting system.
 *
 */
public class SendService
        implements CommandService<SendRequest, Void, InternalSession> {

    /**
     * Shared by every request; the service holds no other state.
     */
    private final TopicRouting.MessageListener listener;

    /**
     * Constructor
     *
     * @param listener the listener to notify about the arriving messages.
     */
    public SendService(final TopicRouting.MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequest(
            InternalSession session,
            SendRequest request,
            ServiceCallback<Void> callback) {

        // convert headers
        final ReceiveContext context = new ReceiveContextImpl(
                request.getSendOptions().getHeaders());

        // handle the message
        listener.onMessageReceived(
                request.getTopicPath(),
                request.getContent(),
                context);

        // Reached only after the listener returns, so the reply follows local delivery; an
        // exception from the listener skips it.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
