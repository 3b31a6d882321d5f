package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.IOException;
import java.util.function.Function;

/**
 * Route messages to the owner of the UpdateStreamId.
 */
final class RouteToUpdateStreamId<C, R> implements ServiceRoutingHandler<C, R> {

    private final DispatchToUpdateStreamId dispatcher;

    /**
     * Extracts from the decoded command the stream ID that decides between local handling and
     * forwarding.
     */
    private final Function<C, UpdateStreamId> commandToUpdateStreamId;

    /**
     * Creates a handler that routes messages to the owner of the command's
     * update stream ID, or handles them locally if the stream is not clustered.
     *
     * @param dispatcher dispatch instance to handle the routing
     * @param commandToUpdateStreamId command to update stream ID converter
     */
    /* package */ RouteToUpdateStreamId(
        DispatchToUpdateStreamId dispatcher, Function<C, UpdateStreamId> commandToUpdateStreamId) {
        this.dispatcher = dispatcher;
        this.commandToUpdateStreamId = commandToUpdateStreamId;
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
        // The bytes are captured before read advances the stream, so the forwarded data holds the
        // whole serialised command.
        final IBytes commandBytes = input.toBytes();
        final C command = commandSerialiser.read(input);
        final UpdateStreamId updateStreamId = commandToUpdateStreamId.apply(command);

        // A stream that is not clustered is owned here and runs locally. Only clustered stream IDs
        // are dispatched to an owner.
        if (!updateStreamId.isClustered()) {
            service.onRequest(session, command, callback);
            return;
        }

        // Binding hands completion to the dispatcher's future, so the callback is completed only
        // once the routed response or failure arrives.
        callback.bind(dispatcher.routeToUpdateStreamId(
            serviceId,
            responseSerialiser,
            service,
            session,
            commandBytes,
            command,
            updateStreamId));
    }
}
