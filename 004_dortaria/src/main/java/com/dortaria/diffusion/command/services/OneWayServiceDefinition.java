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
}
