/*
 * Handles unsubscribe-by-filter requests: onRequest checks the MODIFY_SESSION global permission,
 * then hands the whole request to the shared ClientServices and binds the value it returns to the
 * callback, so the count or parser errors come from there. The only state is the ClientServices
 * reference set at construction.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Service handles {@link UnsubscribeAllByFilterRequest} requests.
 */
@Immutable
public final class UnsubscribeAllByFilterService implements CommandService<UnsubscribeAllByFilterRequest,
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
    public UnsubscribeAllByFilterService(ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public void onRequest(
        Object client,
        UnsubscribeAllByFilterRequest request,
        ServiceCallback<CountOrParserErrors> callback) {

        // Made before the delegation below, so unsubscribing starts only once this permission
        // check has run.
        AccessControl.check(REQUEST_PERMISSIONS);

        // No reply is built here; bind ties the callback to whatever ClientServices returns for
        // the request.
        callback.bind(theClientServices.unsubscribeAllByFilter(request));
    }

    @Override
    public String toString() {
        // Yields the bare class name, UnsubscribeAllByFilterService.
        return this.getClass().getSimpleName();
    }
}
