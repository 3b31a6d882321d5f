/*
 * Handles a client's request to create a remote server from a definition. onRequest checks that
 * the caller holds CONTROL_SERVER, then passes the session and the definition to the shared
 * RemoteServerServices and gives the stage that createRemoteServer returns to the callback's bind.
 * The result it binds holds either the created server or the errors.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Remote service for creating a remote server.
 */
public final class CreateRemoteServerService
    implements CommandService<RemoteServerDefinition, CreateRemoteServerResult, SessionDescription> {

    /**
     * Permissions required to create a remote server.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    public CreateRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
        SessionDescription session,
        RemoteServerDefinition remoteServer,
        ServiceCallback<CreateRemoteServerResult> callback) {

        // The permission check comes before createRemoteServer, so nothing is created unless it is
        // passed first.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The requesting session goes along with the definition, so RemoteServerServices can see
        // who created the server.
        callback.bind(theRemoteServerServices.createRemoteServer(session, remoteServer));
    }

    @Override
    public String toString() {
        // Gives just "CreateRemoteServerService".
        return getClass().getSimpleName();
    }
}
