/*
 * Replies to the calling session with all of its own session properties except the names in
 * EXCLUSIONS. It needs no permission check because it only reads the caller's own session.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Command service to get the session properties of the current client, except those in {@link #EXCLUSIONS}.
 *
 */
@Immutable
public final class GetOwnSessionPropertiesService
        implements CommandService<Void, GetSessionPropertiesResult, InternalClient> {

    /**
     * Package-private set of property names that are left out of the reply; any other property of
     * the caller is returned.
     */
    static final Set<String> EXCLUSIONS = new HashSet<>(Arrays.asList("*U", "$Roles"));

    @Override
    public void onRequest(InternalClient client, Void command, ServiceCallback<GetSessionPropertiesResult> callback) {
        // The result is built from a property map that already has the excluded names removed.
        callback.respond(
                GetSessionPropertiesResult.createResult(client.getSessionProperties().getAllPropertiesExcluding(EXCLUSIONS)));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
