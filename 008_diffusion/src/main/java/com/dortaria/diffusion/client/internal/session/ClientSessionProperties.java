package com.dortaria.diffusion.client.internal.session;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The session properties of one session, as seen by the client.
 */
public interface ClientSessionProperties {

    /**
     * Ask the server for the current properties of this session.
     *
     * @return a future that completes with the session properties
     */
    CompletableFuture<Map<String, String>> getSessionProperties();
}
