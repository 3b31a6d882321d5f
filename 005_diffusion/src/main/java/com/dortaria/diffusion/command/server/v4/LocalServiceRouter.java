/*
 * Handles every request on this server. It deserialises the command from the input with the
 * command serialiser, then calls the service's onRequest with the source session and callback. The
 * service ID and response serialiser are not used.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Routes all commands locally.
 */
@Immutable
public final class LocalServiceRouter implements ServiceRouter {

    @Override
    public <C, R> void routeRequest(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription source,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException {
        final C command = commandSerialiser.read(input);
        service.onRequest(source, command, callback);
    }
}
