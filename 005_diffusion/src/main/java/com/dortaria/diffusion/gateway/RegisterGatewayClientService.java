/*
 * Handles a control client's request to make a gateway client key known. After the control server
 * permission check, the key goes to the delegate's createClientIfNotKnown, and the callback is
 * bound to the future it returns. GatewayServicesImpl adds the key with an empty schema and
 * configuration only when it is absent, so repeating the request for a known key keeps its saved
 * configuration and still succeeds.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for a control client's registration of a gateway client key, made
 * before a gateway of that key connects.
 */
@Immutable
public final class RegisterGatewayClientService implements
    CommandService<GatewayClientKey, Void, SessionDescription> {

    /**
     * Must name the same permission as the annotation on onRequest.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public RegisterGatewayClientService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    @Override
    public void onRequest(
        SessionDescription session,
        GatewayClientKey clientKey,
        ServiceCallback<Void> callback) {
        AccessControl.check(PERMISSIONS);
        callback.bind(theGatewayServices.createClientIfNotKnown(session, clientKey));
    }

    @Override
    public String toString() {
        // The service is named by its simple class name.
        return getClass().getSimpleName();
    }
}
