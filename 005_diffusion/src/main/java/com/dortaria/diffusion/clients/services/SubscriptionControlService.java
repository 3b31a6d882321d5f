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
 * A {@link CommandService} to handle client subscription
 * requests.
 */
@Immutable
public final class SubscriptionControlService implements CommandService {

    /**
     * {@link ClientServices}.
     */
    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param subscriptionManager The client services.
     */
    public SubscriptionControlService(final ClientServices subscriptionManager) {
        theClientServices = subscriptionManager;
    }

    /**
     * Handles a typed subscription request.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
         final Object client,
         final SubscriptionRequest command,
         final ServiceCallback<Void> callback) {
        // Checked before anything is handed to the client services, so no subscription work starts
        // without MODIFY_SESSION.
        AccessControl.check(permissions);
        // The callback is answered from the value subscribe returns. This handler adds no
        // processing of its own.
        callback.bind(theClientServices.subscribe(command));
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point that delegates to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object client, Object command, CommandService.ServiceCallback callback) {
        // The permission is checked here and again in the typed handler, so calling either
        // overload directly still enforces MODIFY_SESSION.
        AccessControl.check(permissionsForBridge);
        // A command of any other type fails this cast with ClassCastException before the typed
        // handler runs.
        onRequest(client, (SubscriptionRequest) command, callback);
    }

    /**
     * Permissions checked by the typed handler.
     */
    private static final ImmutableEnumSet permissions =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Permissions checked by the untyped entry point.
     */
    private static final ImmutableEnumSet permissionsForBridge =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Marks the class as already processed by the permission annotations transformer.
     */
    @SuppressWarnings("unused")
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;
}
