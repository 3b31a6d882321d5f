/*
 * Replies to the calling session with the global permissions that the authorisation model grants
 * it. No permission check is made, since it only reports the caller's own rights.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

/**
 * Command service to list authorised global permissions.
 *
 */
public class ListGlobalPermissionsService 
    implements CommandService<Void, GlobalPermissionsSet, ClientSession> {

    /**
     * Holds the permission model that decides which global permissions each session has.
     */
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param authorisation
     *     the authorisation
     */
    public ListGlobalPermissionsService(Authorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void onRequest(
            ClientSession session, 
            Void command, 
            ServiceCallback<GlobalPermissionsSet> callback) {
        // The permissions are worked out for the calling session itself, not for any session named
        // in a request.
        callback.respond(new GlobalPermissionsSet(authorisation.globalPermissions(session)));
    }
}
