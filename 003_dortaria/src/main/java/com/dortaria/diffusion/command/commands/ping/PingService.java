/*
 * Answers every ping at once with a new response, in both the callback form and the future form of
 * request handling, ignoring the source and the request's contents.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Service that responds to pings from {@link PingRequest ping requests}.
 *
 */
@Immutable
public final class PingService<S>
    implements CommandService<PingRequest, PingResponse, S>, Service<PingRequest, PingResponse, S> {

    @Override
    public void onRequest(S source, PingRequest command, ServiceCallback<PingResponse> callback) {
        callback.respond(new PingResponse());
    }

    @Override
    public CompletionStage<PingResponse> onRequest(S source, PingRequest command) {
        // Returns an already completed stage, so dependent actions a caller attaches can run
        // straight away without waiting.
        return CompletableFuture.completedFuture(new PingResponse());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
