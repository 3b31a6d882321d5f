/*
 * Answers every ping with one shared, already completed future holding PingResponse.PING_RESPONSE,
 * ignoring both the source and the request.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A ping service. Essentially a no-op.
 *
 */
@Immutable
public class PingService<S> implements Service<PingRequest, PingResponse, S> {
    /**
     * Built once, so each call returns the same future instance without allocating.
     */
    private static final CompletableFuture<PingResponse> RESSPONE =
            CompletableFuture.completedFuture(PingResponse.PING_RESPONSE);

    @Override
    public CompletionStage<PingResponse> onRequest(S source, PingRequest command) {
        return RESSPONE;
    }

    @Override
    public final String toString() {
        // Final, and reports the runtime class's simple name, so subclasses show their own name.
        return getClass().getSimpleName();
    }
}
