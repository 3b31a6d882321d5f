package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;

/**
 * A {@link ServiceDefinition} of a service that is called one way: its
 * requests have no response.
 *
 * @param <C> the request/command class
 */
public interface OneWayServiceDefinition<C> extends ServiceDefinition<C, Void> {

    /**
     * There is no response, so a client that can send the request reads and
     * writes nothing for the response.
     */
    @Override
    default Serialiser<Void> responseSerialiserFor(
        SerialisationContext context,
        ClientType clientType,
        int clientProtocol) {
        if (requestSerialiserFor(context, clientType, clientProtocol) == null) {
            return null;
        }
        return context.getInstance(NullSerialiser.class);
    }

    /**
     * Returns the serialiser for the request sent by or to a client of the
     * given type and protocol version.
     *
     * @param context the context to source the serialiser from
     * @param clientType the client type
     * @param clientProtocol the protocol version of the client
     * @return the request serialiser, or null if the client cannot use the
     *         service
     */
    default Serialiser<C> serialiserFor(
        SerialisationContext context,
        ClientType clientType,
        int clientProtocol) {
        return requestSerialiserFor(context, clientType, clientProtocol);
    }
}
