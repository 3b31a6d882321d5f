package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

/**
 * Base class for the serialisers of the body of a gateway response of one
 * request type. The body follows the request type, which the gateway
 * response serialiser writes and reads.
 *
 * @param <T> the response type
 */
public abstract class GatewayResponseSubSerialiser<T extends GatewayResponse>
    extends AbstractSerialiser<T> {
}
