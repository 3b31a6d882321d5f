/*
 * Answers peer authentication requests from other cluster members by running them through the
 * local AuthenticationManager and sending the result back to the caller. onRequest passes on the
 * handler name, principal, credentials and both property maps unpacked from the request, together
 * with a callback. Each of that callback's five outcomes becomes a PeerAuthenticatorResponse and
 * is handed to the service callback. The reply is sent whenever the authentication manager invokes
 * the callback, which need not be before onRequest returns.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Attempts to be an authenticator for this server.
 *
 */
@Immutable
public final class PeerAuthenticatorService
        implements CommandService<PeerAuthenticatorRequest, PeerAuthenticatorResponse, Object> {
    /**
     * The only state the service holds; every request is sent to this same manager.
     */
    private final AuthenticationManager theAuthenticationManager;

    /**
     * Constructor.
     *
     * @param authenticationManager the {@link AuthenticationManager} to use
     *                              for the local authentication
     */
    public PeerAuthenticatorService(AuthenticationManager authenticationManager) {
        theAuthenticationManager = authenticationManager;
    }

    @Override
    public void onRequest(
            Object conversationKey,
            PeerAuthenticatorRequest request,
            ServiceCallback<PeerAuthenticatorResponse> callback) {

        // The conversation key is ignored, and the request's handler name is passed through
        // unchanged, so the peer and this server both work with the same named handler.
        theAuthenticationManager.clientAuthenticate(
                request.getHandlerName(),
                request.getPrincipal(),
                request.getCredentials(),
                request.getSessionProperties(),
                request.getProposedProperties(),
                new ClientAuthenticator.ClientCallback() {

                    @Override
                    public void allow(Map<String, String> properties) {
                        // Properties granted by the local decision are carried back in the
                        // response so the requesting side receives them.
                        callback.respond(PeerAuthenticatorResponse.allow(properties));
                    }

                    @Override
                    public void allow() {
                        // Allow without properties is sent as a shared constant rather than as an
                        // allow holding an empty map.
                        callback.respond(PeerAuthenticatorResponse.ALLOW_NO_PROPERTIES);
                    }

                    @Override
                    public void abstain() {
                        callback.respond(PeerAuthenticatorResponse.ABSTAIN);
                    }

                    @Override
                    public void deny() {
                        callback.respond(PeerAuthenticatorResponse.DENY);
                    }

                    @Override
                    public void fail() {
                        callback.respond(PeerAuthenticatorResponse.FAIL);
                    }

                });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
