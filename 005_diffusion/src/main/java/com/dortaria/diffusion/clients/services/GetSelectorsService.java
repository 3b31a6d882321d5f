/*
 * Returns the topic selections of a session named in the request, to a caller that holds
 * VIEW_SESSION. It checks the permission and then binds the callback to the client services
 * lookup, so the reply is sent when that lookup completes.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Command service to return the topic selections of a session.
 *
 */
@Immutable
public final class GetSelectorsService
        implements CommandService<GetSelectorsRequest, GetSelectorsResult, Object> {

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    /**
     * All selector lookups are delegated here; this service keeps no state of its own.
     */
    private final ClientServices theClientServices;

    /**
     * Creates a new instance.
     *
     * @param clientServices The client services
     */
    public GetSelectorsService(ClientServices clientServices) {
        theClientServices = clientServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(
            final Object controlClient,
            final GetSelectorsRequest request,
            final ServiceCallback<GetSelectorsResult> callback) {
        // Enforces at run time the VIEW_SESSION permission declared by the annotation.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The whole request is passed on, and the callback is bound to the asynchronous result
        // instead of waiting for it.
        callback.bind(theClientServices.getTopicSelections(request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
