package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for server-side components to route service messages to the owner of a topic path.
 */
public interface DispatchToPathOwner {
    /**
     * Asynchronously handle a service message by forwarding it to the owner of the topic path.
     *
     * @param serviceId the service ID associated with the command service
     * @param responseSerialiser the response serialiser
     * @param service the command service
     * @param from sender on whose behalf this is to be forwarded
     * @param bytesToForward raw message to forward
     * @param command command for the topic path owner
     * @param owner the topic path whose owner to send the command to
     * @param <C> command type
     * @param <R> response type
     *
     * @return a future for the response
     */
    <C, R> CompletableFuture<R> forwardToPathOwner(
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription from,
            IBytes bytesToForward,
            C command,
            String owner);

    /**
     * Asynchronously handle a command by sending it to the owner of the topic path.
     *
     * @param service command service
     * @param command command data for the service
     * @param owner the topic path whose owner to send the command to
     * @param <C> command type
     * @param <R> response type
     *
     * @return a future for the response
     */
    <C, R> CompletableFuture<R> sendToPathOwner(
            ServiceDefinition<C, R> service,
            C command,
            String owner);
}
