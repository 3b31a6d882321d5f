/*
 * Answers a client's validation request, made before it registers, by checking that the caller
 * holds the handler registration permission and then passing the session, the key, the
 * configuration mode and the hash to the gateway services delegate. The callback is bound to the
 * future the delegate returns. With GatewayServicesImpl as the delegate, the answer comes from its
 * gateway client sessions under its lock, and the future is already complete.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for validation requests from a client to the gateway, made before it
 * registers.
 */
@Immutable
public final class GatewayValidationService implements
    CommandService<GatewayValidationRequest, GatewayValidationResponse, SessionDescription> {

    /**
     * Holds the same permission as the annotation on onRequest; change both together.
     */
    private static final ImmutableEnumSet VALIDATE_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public GatewayValidationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER})
    @Override
    public void onRequest(
        SessionDescription session,
        GatewayValidationRequest request,
        ServiceCallback<GatewayValidationResponse> callback) {
        // The check comes before the delegate is called.
        AccessControl.check(VALIDATE_PERMISSIONS);
        callback.bind(theGatewayServices.validateClient(
            session,
            request.getClientKey(),
            request.getConfigurationMode(),
            request.getHash()));
    }

    @Override
    public String toString() {
        // The service is named by its simple class name.
        return getClass().getSimpleName();
    }
}
