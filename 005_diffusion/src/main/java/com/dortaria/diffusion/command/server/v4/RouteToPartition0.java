/*
 * Forwards each command to the owner of partition 0 through a DispatchToPartitionOwner. It reads
 * the command from the input and hands the dispatcher's resulting future to the callback, so the
 * response arrives from whichever server owns that partition.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Routes all commands to the owner of partition 0.
 */
@Immutable
/* package */ final class RouteToPartition0<C, R> implements ServiceRoutingHandler<C, R> {

    private final DispatchToPartitionOwner dispatcher;

    /* package */ RouteToPartition0(DispatchToPartitionOwner dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void routeRequest(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException {

        // The serialised bytes are taken before the command is read from the same stream. This
        // lets the dispatcher receive both the raw bytes and the decoded command.
        final IBytes commandBytes = input.toBytes();
        final C command = commandSerialiser.read(input);

        // The partition is fixed at 0 for every request, regardless of service ID or command
        // content.
        callback.bind(dispatcher.routeToPartitionOwner(
            serviceId,
            responseSerialiser,
            service,
            session,
            commandBytes,
            command,
            0));
    }
}
