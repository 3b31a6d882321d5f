/*
 * Handles filter-based unsubscription requests that arrive as SubscriptionByFilterRequest:
 * onRequest checks the MODIFY_SESSION global permission, then calls unsubscribeByFilter on the
 * shared ClientServices and binds what it returns to the callback. The reply type is
 * CountOrParserErrors, so the result is decided by ClientServices; this class keeps only that
 * reference, fixed at construction.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link SubscriptionByFilterRequest} requests.
 */
@Immutable
public final class UnsubscriptionControlFilterService implements CommandService<SubscriptionByFilterRequest,
    CountOrParserErrors, Object> {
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
    public UnsubscriptionControlFilterService(ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public void onRequest(
        Object client,
        SubscriptionByFilterRequest request,
        ServiceCallback<CountOrParserErrors> callback) {

        // Run ahead of the delegation, so unsubscribeByFilter is only reached once the permission
        // check has been made.
        AccessControl.check(REQUEST_PERMISSIONS);

        // The request goes to unsubscribeByFilter, not a subscribe method, despite the request
        // type's name; the callback's reply comes from the bound result.
        callback.bind(theClientServices.unsubscribeByFilter(request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
