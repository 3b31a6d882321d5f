package com.dortaria.diffusion.client.internal.services.ping;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Answers the server's system pings as {@link PingService} does, and tells the session of each
 * one so that its connection activity monitor sees the connection is alive.
 */
@Immutable
public final class MonitoredPingService implements Service<PingRequest, PingResponse, InternalSession> {

    private final PingService<InternalSession> thePingService = new PingService<>();

    @Override
    public CompletionStage<PingResponse> onRequest(InternalSession session, PingRequest request) {
        session.onSystemPing();
        return thePingService.onRequest(session, request);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
