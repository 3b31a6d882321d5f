package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * CommandService for accepting responses to routed subscription control
 * requests.
 */
public final class RoutingSubscriptionControl
        implements
            CommandService<RoutingSubscriptionResponse, Boolean, InternalClient> {

    /**
     * Constructor
     */
    public RoutingSubscriptionControl() {
    }

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a InternalClient should not block in any manner as these
     * will be executed on a client thread - blocking a client thread has a
     * significant performance impact, and is strongly discouraged.
     */
    @Override
    public void onRequest(
            InternalClient session,
            RoutingSubscriptionResponse request,
            ServiceCallback<Boolean> callback) {

        // Matches this response to the pending routed request by conversation id. The callback is
        // handed on with it, so the conversation owner answers, not this method.
        final ConversationId cid = request.getConversationId();
        // Requires a session that has a peer session.
        session.getPeerSession().getConversations().respond(cid, request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
