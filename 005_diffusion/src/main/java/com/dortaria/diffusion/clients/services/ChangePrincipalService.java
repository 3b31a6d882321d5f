/*
 * Re-authenticates the calling session with the principal and credentials carried in the request,
 * passing no extra properties. The callback is bound to the pending result, so the Boolean reply
 * arrives when re-authentication completes.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Change principal service implementation.
 *
 */
@Immutable
public final class ChangePrincipalService
        implements CommandService<ChangePrincipalRequest, Boolean, ClientSession> {

    @Override
    public void onRequest(
            ClientSession client,
            ChangePrincipalRequest command,
            ServiceCallback<Boolean> callback) {

        // An empty map is passed as the third argument, so re-authentication adds no session
        // properties of its own.
        callback.bind(client.reauthenticate(
                command.getPrincipal(),
                command.getCredentials(),
                Collections.<String, String> emptyMap()));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
