package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayResponse} from protocol 24: the format of
 * {@link GatewayResponseSerialiser}, which also carries the responses to the
 * requests that need service support.
 */
@Immutable
@CommandSerialiser(spec = "protocol24-gateway-response", valueType = GatewayResponse.class)
public final class Protocol24GatewayResponseSerialiser extends GatewayResponseSerialiser {

    /**
     * Constructor.
     *
     * @param statusItemSerialiser the status item serialiser
     */
    public Protocol24GatewayResponseSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        super(statusItemSerialiser, true);
    }
}
