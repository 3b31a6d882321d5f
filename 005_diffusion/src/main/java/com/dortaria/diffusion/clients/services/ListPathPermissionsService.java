/*
 * Answers a path-permissions request for the calling session by asking the authorisation model for
 * that session's permissions on the requested path and sending them back wrapped in a set. No
 * permission check is made here, so any session may ask about its own permissions.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

/**
 * Service used to list the path permissions for the current session.
 *
 */
public class ListPathPermissionsService
    implements CommandService<String, PathPermissionsSet, ClientSession> {

    /**
     * Source of the permissions reported for each session and path pair.
     */
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param authorisation the authorisation
     */
    public ListPathPermissionsService(Authorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void onRequest(ClientSession session, String path, ServiceCallback<PathPermissionsSet> callback) {
        // The session comes from the request context and only the path comes from the caller's
        // input, so one session's request never reports another session's permissions.
        callback.respond(new PathPermissionsSet(authorisation.pathPermissions(session, path)));
    }
}
