/*
 * Registers or removes the requesting client's listener for changes to session properties. When
 * the request names properties, a notification sender is built for the client's protocol version
 * and stored in the registry under the session id and conversation id, and the registry answers
 * the callback. When the requested properties are null, any registration for the session is
 * removed and an empty reply is sent at once. Permissions are checked before either branch.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactories;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

/**
 * The server side of the service to register a session properties listener.
 *
 */
public final class SessionPropertiesListenerRegistrationService
    implements CommandService<SessionPropertiesListenerRegistrationRequest, Void, InternalClient> {

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.REGISTER_HANDLER);

    /**
     * Registry addressed by session id. The same id is used to register and to deregister.
     */
    private final SessionPropertiesListenerRegistry registry;

    /**
     * Handed to each created sender so it can deliver notifications. It is not called directly
     * here.
     */
    private final OneWayServiceLocator serviceLocator;

    /**
     * Supplies a sender factory chosen by the client's protocol version.
     */
    private final SessionEventSenderFactories senderFactories;

    /**
     * Constructor.
     *
     * @param registry the registrar to use to store listeners
     * @param senderFactories the factories to use to generate a handler to send
     *  notifications to the client
     * @param serviceLocator the service locator used by the notification senders
     */
    public SessionPropertiesListenerRegistrationService(
            final SessionPropertiesListenerRegistry registry,
            final SessionEventSenderFactories senderFactories,
            final OneWayServiceLocator serviceLocator) {

        this.registry = registry;
        this.senderFactories = senderFactories;
        this.serviceLocator = serviceLocator;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    @Override
    public void onRequest(
            InternalClient client,
            final SessionPropertiesListenerRegistrationRequest command,
            ServiceCallback<Void> callback) {

        // Checks VIEW_SESSION and REGISTER_HANDLER before either branch runs, matching the
        // annotation.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final InternalSessionId sessionId = client.getSessionId();
        final Set<String> requestedProperties = command.getRequestedProperties();
        // Null, not an empty set, is the signal to deregister. An empty set still takes the
        // register path.
        if (requestedProperties != null) {

            // The conversation id is given both to the registry and to the sender's create call.
            final ConversationId cid = command.getConversationID();

            // The sender is created before register runs, because it is an argument. The callback
            // is passed on, so the registry sends the reply on this path.
            this.registry.register(
                sessionId,
                cid,
                requestedProperties,
                this.senderFactories
                    .getFactory(client.getProtocolVersion())
                    .create(cid, client, this.serviceLocator),
                callback);
        }
        else {
            // No properties requested: remove any existing registration
            this.registry.deregister(sessionId);
            // Deregistration removes by session id only, so the conversation id in the request
            // plays no part on this path.
            callback.respond(null);
        }
    }

    @Override
    public String toString() {
        // Reports only the simple class name rather than the held collaborators.
        return getClass().getSimpleName();
    }
}
