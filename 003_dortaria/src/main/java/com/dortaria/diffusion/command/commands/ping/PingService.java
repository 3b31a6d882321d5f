package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Service that responds to pings from {@link PingRequest ping requests}.
 *
 */
@Immutable
public final class PingService<S> implements CommandService<PingRequest, PingResponse, S> {

    @Override
    public void onRequest(S source, PingRequest command, ServiceCallback<PingResponse> callback) {
        // Every ping is answered with a new empty response, and fail is never called. The source
        // and request contents are not used.
        callback.respond(new PingResponse());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
