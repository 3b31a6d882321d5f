/*
 * Answers a request to list remote servers. It first checks the VIEW_SERVER global permission,
 * then reads every server from the RemoteServerServices. Sessions on a protocol version earlier
 * than 25 get only the secondary initiators, and all other sessions get the whole list, which is
 * passed to the callback. The untyped onRequest casts its arguments and forwards to the typed one,
 * so both entry points share the same logic.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the ListRemoteServersService.
 * <p>
 * {@link com.dortaria.diffusion.client.features.control.RemoteServers#listRemoteServers}
 *
 */
public final class ListRemoteServersService implements CommandService {

    /**
     * The permission set checked at the start of every request; it matches the permission named in
     * the annotations on both onRequest methods.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor
     *
     * @param remoteServerServices {@link com.dortaria.diffusion.servers.RemoteServerServices}
     */
    public ListRemoteServersService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        SessionDescription session,
        Void request,
        ServiceCallback<ListRemoteServersResult> callback) {
        // Runs before the server list is read, so the permission is tested before any server data
        // is gathered.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final List<RemoteServers.RemoteServer> allRemoteServers = theRemoteServerServices.getRemoteServers();
        final List<RemoteServers.RemoteServer> remoteServers;

        // Clients using an older protocol only see secondary initiators
        if (session.getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_25_VERSION)) {
            // Filtering builds a fresh list rather than removing entries from the list returned by
            // getRemoteServers.
            remoteServers = new ArrayList<>();
            for (RemoteServers.RemoteServer server : allRemoteServers) {
                if (server.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
                    remoteServers.add(server);
                }
            }
        } else {
            // Newer clients receive the list exactly as returned, with servers of every type.
            remoteServers = allRemoteServers;
        }
        callback.respond(new ListRemoteServersResult(remoteServers));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        // Unchecked casts: an argument that is not a SessionDescription, or a non-null request,
        // makes this throw ClassCastException before the typed method runs.
        onRequest((SessionDescription) session, (Void) request, callback);
    }
}
