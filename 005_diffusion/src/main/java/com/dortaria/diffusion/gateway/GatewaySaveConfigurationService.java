/*
 * Handles requests to save a gateway client's configuration. It passes the requesting session and
 * client details to the gateway services and binds the callback to the future that comes back. The
 * result type is Void, so the reply carries no value.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for requesting the configuration of a client saved.
 */
@Immutable
public final class GatewaySaveConfigurationService implements CommandService<GatewayClient, Void,
    SessionDescription> {

    /**
     * All of the save work is done by this delegate. The class keeps no other state.
     */
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public GatewaySaveConfigurationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @Override
    public void onRequest(
        SessionDescription session,
        GatewayClient client,
        ServiceCallback<Void> callback) {
        // With a Void result, the bound callback only signals when the save completes or fails.
        callback.bind(theGatewayServices.saveClientConfiguration(session, client));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
