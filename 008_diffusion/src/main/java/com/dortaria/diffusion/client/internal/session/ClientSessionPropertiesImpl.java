/*
 * Fetches this session's own properties by sending a command through the session's service locator
 * and unwrapping the map from its result.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches the properties of one session from the server.
 */
public final class ClientSessionPropertiesImpl implements ClientSessionProperties {

    private final InternalSession theSession;

    /**
     * Constructor.
     *
     * @param session the session whose properties are fetched
     */
    public ClientSessionPropertiesImpl(InternalSession session) {
        theSession = session;
    }

    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties() {
        // The command is sent with null as its request. The returned future fails if the command
        // fails, and otherwise completes with the result's property map.
        return theSession.getServiceLocator()
            .obtainService(CommonServices.GET_OWN_SESSION_PROPERTIES)
            .sendCommand(null)
            .thenApply(GetSessionPropertiesResult::getProperties);
    }
}
