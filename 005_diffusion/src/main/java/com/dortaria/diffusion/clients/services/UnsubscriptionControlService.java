/*
 * Handles single unsubscription control requests carried as SubscriptionRequest: onRequest checks
 * the MODIFY_SESSION global permission, then passes the request to unsubscribe on the shared
 * ClientServices and binds its result to the callback. The reply type is Void, so no value comes
 * back with it.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link SubscriptionRequest} requests.
 */
@Immutable
public final class UnsubscriptionControlService implements CommandService<SubscriptionRequest, Void, Object> {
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
    public UnsubscriptionControlService(ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public void onRequest(Object client, SubscriptionRequest request, ServiceCallback<Void> callback) {
        // Checked first so that unsubscribe on ClientServices is reached only after this
        // permission check has run.
        AccessControl.check(REQUEST_PERMISSIONS);
        // The request goes to unsubscribe even though its type is SubscriptionRequest; the
        // callback's reply comes from the bound result.
        callback.bind(theClientServices.unsubscribe(request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
