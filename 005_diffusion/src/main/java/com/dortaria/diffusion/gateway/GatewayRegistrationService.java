/*
 * Handles gateway registration commands. It first checks that the caller holds the
 * register-handler global permission. It then hands the requesting session and client details to
 * the gateway services and binds the callback to the future they return, so the registration
 * response comes from that service.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for registration requests from a client to the gateway.
 */
@Immutable
public final class GatewayRegistrationService implements
    CommandService<GatewayClient, GatewayRegistrationResponse, SessionDescription> {

    /**
     * Built once and reused by every request. It holds only the permission named in the onRequest
     * annotation.
     */
    private static final ImmutableEnumSet REGISTER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public GatewayRegistrationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER})
    @Override
    public void onRequest(
        SessionDescription session,
        GatewayClient client,
        ServiceCallback<GatewayRegistrationResponse> callback) {
        // The permission check runs before delegating, so registration is attempted only after the
        // caller's permission has been checked.
        AccessControl.check(REGISTER_PERMISSIONS);
        // The callback is not completed here. It is bound to the asynchronous result of the
        // registration.
        callback.bind(theGatewayServices.registerClient(session, client));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
