package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;

import java.io.IOException;
import java.util.function.Function;

/**
 * Route messages to the replication stream owner of the path.
 */
final class RouteToPathOwner<C, R> implements ServiceRoutingHandler<C, R> {

    private final DispatchToPathOwner dispatcher;
    private final ReplicationPaths replicationPaths;
    /**
     * Extracts from the decoded command the path used to look up replication and ownership.
     */
    private final Function<C, String> commandToPath;

    /**
     * Creates a handler that routes messages to the replication stream owner
     * for the given path.
     *
     * @param dispatcher dispatch instance to handle the routing
     * @param replicationPaths determines whether a path is replicated, namely has an owner
     * @param commandToPath command to path converter
     */
    /* package */ RouteToPathOwner(
        DispatchToPathOwner dispatcher,
        ReplicationPaths replicationPaths,
        Function<C, String> commandToPath) {
        this.dispatcher = dispatcher;
        this.replicationPaths = replicationPaths;
        this.commandToPath = commandToPath;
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
        // The serialised bytes are taken before read advances the stream. The owner receives these
        // bytes alongside the decoded command.
        final IBytes commandBytes = input.toBytes();
        final C command = commandSerialiser.read(input);
        final String path = commandToPath.apply(command);

        // A path that is not replicated has no owner, so it is handled here with the
        // already-decoded command and the captured bytes go unused.
        if (!replicationPaths.isReplicated(path)) {
            service.onRequest(session, command, callback);
            return;
        }

        // The future from the forward completes the callback with the path owner's response or
        // failure.
        callback.bind(dispatcher.forwardToPathOwner(
            serviceId,
            responseSerialiser,
            service,
            session,
            commandBytes,
            command,
            path));
    }
}
