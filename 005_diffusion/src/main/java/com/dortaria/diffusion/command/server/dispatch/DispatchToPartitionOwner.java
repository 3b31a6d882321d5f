package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletableFuture;

/**
 * An interface allowing to send a service message to the owner of a particular partition.
 */
public interface DispatchToPartitionOwner {
    /**
     * Asynchronously handle a service message by routing it to the owner of the given partition.
     *
     * @param serviceId service ID the service message was addressed to
     * @param responseSerialiser the response serialiser
     * @param service service responding to the command
     * @param from sender on whose behalf this is to be forwarded
     * @param bytesToForward raw message to forward
     * @param command command for the partition
     * @param partition partition for whose owner to send the command to
     * @param <C> command type
     * @param <R> response type
     *
     * @return a future for the response
     */
    <C, R> CompletableFuture<R> routeToPartitionOwner(
            int serviceId,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super SessionDescription> service,
            SessionDescription from,
            IBytes bytesToForward,
            C command,
            int partition);

    /**
     * Asynchronously handle a command by routing it to the owner of the given partition.
     *
     * @param from originating sender
     * @param service command service
     * @param command the command
     * @param partition partition for whose owner to send the command to
     * @param <C> command type
     * @param <R> response type
     *
     * @return a future for the response
     */
    <C, R> CompletableFuture<R> routeToPartitionOwner(
            SessionDescription from,
            ServiceDefinition<C, R> service,
            C command,
            int partition);
}
