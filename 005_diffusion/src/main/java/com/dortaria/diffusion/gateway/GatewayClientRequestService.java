package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for requests from a client to the gateway.
 * This may be a read or an update.
 * This simply passes the request to the client, with the appropriate sessions or parameters, and resubmits
 * the result to the requesting client.
 */
@Immutable
public final class GatewayClientRequestService implements CommandService<GatewayClientRequest, GatewayResponse,
        SessionDescription> {

    private static final ImmutableEnumSet READ_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    private static final ImmutableEnumSet UPDATE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public GatewayClientRequestService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @Override
    public void onRequest(
        SessionDescription session,
        GatewayClientRequest request,
        ServiceCallback<GatewayResponse> callback) {
        if (request.getRequest().getType().needsUpdatePermission()) {
            checkUpdatePermissions();
        }
        else {
            checkReadPermissions();
        }
        theGatewayServices.sendToGatewayClient(request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    private static void checkReadPermissions() {
        AccessControl.check(READ_PERMISSIONS);
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    private static void checkUpdatePermissions() {
        AccessControl.check(UPDATE_PERMISSIONS);
    }

}
