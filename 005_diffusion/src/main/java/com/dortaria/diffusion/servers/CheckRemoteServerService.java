/*
 * Handles a client's request to check one named remote server. onRequest checks that the caller
 * holds CONTROL_SERVER, then passes the name to the shared RemoteServerServices and gives the
 * stage that checkRemoteServer returns to the callback's bind. Nothing is kept between requests,
 * so one instance serves every session.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Remote service for checking the details and connection state of a remote server.
 */
public final class CheckRemoteServerService
    implements CommandService<String, RemoteServers.CheckRemoteServerResult, SessionDescription> {

    /**
     * Permissions required to check a remote server.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    public CheckRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
        SessionDescription session,
        String serverName,
        ServiceCallback<RemoteServers.CheckRemoteServerResult> callback) {

        // This runs before checkRemoteServer is called, so the remote server is only looked at
        // after the caller's permissions have been checked against the same single permission the
        // annotation declares.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // The name goes through unchanged and the session is not used, unlike the create service,
        // which also passes the session on.
        callback.bind(theRemoteServerServices.checkRemoteServer(serverName));
    }

    @Override
    public String toString() {
        // Gives just "CheckRemoteServerService", with no state.
        return getClass().getSimpleName();
    }
}
