/*
 * Registers a session event listener for the requesting client. After the caller's permissions are
 * checked, the client, the request and the callback are all handed to the session event services.
 * Those services are left to send the ErrorReportList reply, because this method never responds
 * itself.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * The server side of the service to register a session lifecycle event handler.
 *
 */
public final class SessionEventListenerRegistrationService implements CommandService<SessionEventListenerRegistrationRequest, ErrorReportList, InternalClient> {

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION, GlobalPermission.REGISTER_HANDLER);

    /**
     * Receives every registration along with the callback, and replies on this service's behalf.
     */
    private final SessionEventServices theSessionEventServices;

    /**
     * Constructor.
     *
     * @param sessionEventServices The session event services
     */
    public SessionEventListenerRegistrationService(
            SessionEventServices sessionEventServices) {

        super();

        theSessionEventServices = sessionEventServices;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION})
    @Override
    public void onRequest(
            InternalClient client,
            SessionEventListenerRegistrationRequest request,
            ServiceCallback<ErrorReportList> callback) {

        // Checks VIEW_SESSION and REGISTER_HANDLER before anything is registered, matching the
        // annotation.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The callback is passed on rather than completed here, so any reply, including reported
        // errors, depends entirely on registerListener responding.
        theSessionEventServices.registerListener(
            client,
            request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
