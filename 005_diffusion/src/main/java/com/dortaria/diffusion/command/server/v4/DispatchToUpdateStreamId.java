package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for dispatching to an update stream ID's owner.
 */
public interface DispatchToUpdateStreamId {

    /**
     * Route a command to the owner of the given update stream.
     *
     * @param serviceId the service ID
     * @param responseSerialiser the response serialiser
     * @param service service instance
     * @param session session description
     * @param commandData the serialised command
     * @param command the deserialised command
     * @param updateStreamId Update stream ID of the target stream
     * @param <C> the command type
     * @param <R> the response type
     *
     * @return the response
     */
    <C, R> CompletableFuture<R> routeToUpdateStreamId(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytes commandData,
        C command,
        UpdateStreamId updateStreamId);
}
