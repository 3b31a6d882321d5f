package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Service to change principal on a client session.
 *
 */
@Immutable
public final class ChangePrincipalService implements
        CommandService<ChangePrincipalRequest, Boolean, ClientSession> {
    /**
     * Constructor.
     */
    public ChangePrincipalService() {
    }

    /**
     * {@inheritDoc}
     *
     * <p>Methods on a {@link ClientSession} should not block in any manner as
     * they will be executed on a client thread - blocking a client thread has
     * a significant performance impact, and is strongly discouraged.
     *
     * <p><b>Do not execute any time consuming or blocking processing
     * synchronously in this method. Take your own thread from a pool, or
     * queue work for execution on a suitable pool, and use the
     * callback to return a response when complete.</b>
     */
    @Override
    public void onRequest(
            final ClientSession client,
            final ChangePrincipalRequest changeCommand,
            final ServiceCallback<Boolean> callback) {

        // Adapts the session's accept or reject outcome into a Boolean reply, so the callback is
        // answered whenever the session decides rather than inside this method.
        final ClientSession.ChangePrincipalResult result = new ClientSession.ChangePrincipalResult() {

            @Override
            public void accepted() {
                callback.respond(true);
            }

            @Override
            public void rejected() {
                callback.respond(false);
            }
        };

        // No response is sent here directly; the reply comes only through the result above and may
        // arrive after onRequest returns.
        client.requestChangePrincipal(
                changeCommand.getPrincipal(),
                changeCommand.getCredentials(),
                result);
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
