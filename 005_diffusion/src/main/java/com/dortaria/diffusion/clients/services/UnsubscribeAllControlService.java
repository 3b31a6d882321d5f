/*
 * Handles requests to unsubscribe sessions from all topics: onRequest checks the MODIFY_SESSION
 * global permission, then passes the request to the shared ClientServices and binds its result to
 * the callback. The response type is Void, so the reply carries no value, and the service keeps
 * only the ClientServices reference given at construction.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link UnsubscribeAllControlRequest} requests.
 */
@Immutable
public final class UnsubscribeAllControlService implements CommandService<UnsubscribeAllControlRequest, Void, Object> {
    /**
     * Permissions required to handle a request.
     */
    private static final ImmutableEnumSet REQUEST_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param clientServices a {@link ClientServices} instance
     */
    public UnsubscribeAllControlService(ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public void onRequest(Object client, UnsubscribeAllControlRequest request, ServiceCallback<Void> callback) {
        // Comes before the call below, so unsubscribing is reached only after this permission
        // check has run.
        AccessControl.check(REQUEST_PERMISSIONS);
        // The callback is bound to the value ClientServices returns rather than answered here.
        callback.bind(theClientServices.unsubscribeAll(request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
