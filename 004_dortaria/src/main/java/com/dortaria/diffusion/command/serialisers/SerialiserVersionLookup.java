package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Interface for looking up serialisers for various services.
 *
 */
public interface SerialiserVersionLookup {

    /**
     * @param <C>             the call body type.
     * @param <R>             the response body type.
     * @param definition      the service definition.
     * @param clientType      the client type
     * @param protocolVersion the version of the client protocol.
     * @return look up the serialisers for the given service version.
     */
    <C, R> Pair<Class<? extends Serialiser<C>>, Class<? extends Serialiser<R>>> serialisersFor(
        ServiceDefinition<C, R> definition,
        ClientSummary.ClientType clientType,
        int protocolVersion);

    /**
     * @param serviceId      a service ID from {@link ServiceDefinition}.
     * @param clientType     the client type.
     * @param clientVersion  the version of the client protocol.
     * @return true if there are serialisers for the given service ID
     */
    boolean hasSerialisersFor(int serviceId, ClientSummary.ClientType clientType, int clientVersion);

}
