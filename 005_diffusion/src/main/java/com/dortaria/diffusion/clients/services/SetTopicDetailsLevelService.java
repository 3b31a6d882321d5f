package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Service that acknowledges topic details level requests.
 */
@Immutable
public final class SetTopicDetailsLevelService
    implements CommandService<SetTopicDetailsLevelRequest, Void, ClientSession> {

    /**
     * @see CommandService#onRequest(Object, Object, CommandService.ServiceCallback)
     */
    @Override
    public void onRequest(
        ClientSession session,
        SetTopicDetailsLevelRequest command,
        ServiceCallback<Void> callback) {
        // Nothing to do; the request is simply acknowledged.
        callback.respond(null);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The service holds no state and ignores the request content, so the simple class name is
        // enough to identify it.
        return getClass().getSimpleName();
    }

}
