package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Defines the query interface to retrieve the correct serialisers to use to communicate with
 * clients.
 *
 */
public interface SerialiserVersionLookup {

    /**
     * Get the serialisers to use for the service definition and requested client type and version.
     *
     * @param definition the service definition
     * @param clientType the client type
     * @param clientVersion the client version
     * @return the serialisers, or <code>null</code> if the client version does not support the
     *         service
     * @param <C> the command type
     * @param <R> the response type
     */
    public <C, R> Pair<
        Class<? extends Serialiser<C>>,
        Class<? extends Serialiser<R>>> serialisersFor(
            final ServiceDefinition<C, R> definition,
            final ClientSummary.ClientType clientType,
            final int clientVersion);

    /**
     * Get the serialisers to use for the service id and requested client type and version.
     *
     * @param serviceId the service id
     * @param clientType the client type
     * @param clientVersion the client version
     * @return the serialisers, or <code>null</code> if the client version does not support the
     *         service
     * @param <C> the command type
     * @param <R> the response type
     */
    public <C, R> Pair<
        Class<? extends Serialiser<C>>,
        Class<? extends Serialiser<R>>> serialisersFor(
            final int serviceId,
            final ClientSummary.ClientType clientType,
            final int clientVersion);

    /**
     * Checks if there are serialisers to use for the service id and requested client type and
     * version.
     * @param serviceId the service id
     * @param clientType the client type
     * @param clientVersion the client version
     * @return true if there are serialisers
     */
    public boolean hasSerialisersFor(
        final int serviceId,
        final ClientSummary.ClientType clientType,
        final int clientVersion);
}
