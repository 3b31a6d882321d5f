/*
 * Reauthenticates the requesting session using the principal, credentials and proposed session
 * properties carried in the request. It does not respond itself: it binds the callback to the
 * result of the session's reauthenticate call, so the Boolean reply follows that result.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Service used to reauthenticate.
 *
 */
@Immutable
public final class ReauthenticateService
    implements CommandService<ReauthenticateRequest, Boolean, ClientSession> {

    @Override
    public void onRequest(
        ClientSession client, ReauthenticateRequest request, ServiceCallback<Boolean> callback) {
        callback.bind(
            client.reauthenticate(
                request.getPrincipal(),
                request.getCredentials(),
                request.getProposedSessionProperties()));
    }

    @Override
    public String toString() {
        // Reports only the simple class name, since the class holds no state to show.
        return getClass().getSimpleName();
    }
}
