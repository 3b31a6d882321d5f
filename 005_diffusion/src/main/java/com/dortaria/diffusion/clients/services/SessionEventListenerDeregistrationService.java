/*
 * Removes a session event listener registered under a conversation id, scoped to the requesting
 * client's own session id. The caller's VIEW_SESSION and REGISTER_HANDLER permissions are checked
 * first. Then the listener is deregistered and an empty reply is sent.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * The server side of the service to deregister a session lifecycle event handler.
 *
 */
public final class SessionEventListenerDeregistrationService implements CommandService<ConversationId, Void, InternalClient> {

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.REGISTER_HANDLER);

    /**
     * Store of session event listener registrations, addressed here by session id and conversation
     * id.
     */
    private final SessionEventServices theSessionEventServices;

    /**
     * Constructor.
     *
     * @param sessionEventServices The session event services
     */
    public SessionEventListenerDeregistrationService(
            SessionEventServices sessionEventServices) {

        super();

        theSessionEventServices = sessionEventServices;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    @Override
    public void onRequest(
            InternalClient client,
            ConversationId cid,
            ServiceCallback<Void> callback) {

        // The same permissions as the annotation, checked before anything is removed.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The session id is taken from the requesting client, not from the request, so only the
        // conversation id comes from the caller's input.
        theSessionEventServices.deregisterListener(client.getSessionId(), cid);
        // The null reply is sent after deregistration whatever its outcome, since no result from
        // deregisterListener is inspected.
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
