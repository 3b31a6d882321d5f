package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * The command receiver service for a control client's request for the gateway clients known to the
 * server. The list carries each client's key; the schema and configuration are left empty.
 */
@Immutable
public final class GetGatewayClientsService implements
    CommandService<Void, GatewayClientList, SessionDescription> {

    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices the gateway services delegate.
     */
    public GetGatewayClientsService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions({GlobalPermission.VIEW_SERVER})
    @Override
    public void onRequest(
        SessionDescription session,
        Void request,
        ServiceCallback<GatewayClientList> callback) {
        AccessControl.check(PERMISSIONS);
        callback.respond(new GatewayClientList(theGatewayServices.getClients().stream()
            .map(key -> new GatewayClient(key, "", ""))
            .collect(Collectors.toList())));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
