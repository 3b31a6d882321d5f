package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;

/**
 * Routes the commands of one service to the server that handles them.
 *
 * @param <C> the command type
 * @param <R> the response type
 */
public interface ServiceRoutingHandler<C, R> {

    /**
     * Route a command.
     *
     * @param serviceId the service ID
     * @param commandSerialiser the serialiser to read the command
     * @param responseSerialiser the serialiser of the response
     * @param service the local service
     * @param session the session that sent the command
     * @param input the serialised command
     * @param callback the callback to respond to
     * @throws IOException if the command cannot be read
     */
    void routeRequest(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException;
}
