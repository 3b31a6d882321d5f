/*
 * Encodes a gateway request addressed to one client session. The session id is written through the
 * session id serialiser, then the request through the gateway request serialiser, which itself
 * begins with a type byte. Decoding reads the two parts in the same order and pairs them again.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientRequest}: the session ID of the gateway
 * client, then the request.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-request", valueType = GatewayClientRequest.class)
public final class GatewayClientRequestSerialiser extends AbstractSerialiser<GatewayClientRequest> {

    /**
     * Both delegates are supplied by the caller; this class only fixes the order of the two parts.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;
    private final GatewayRequestSerialiser theRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session ID serialiser
     * @param requestSerialiser the gateway request serialiser
     */
    public GatewayClientRequestSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        GatewayRequestSerialiser requestSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theRequestSerialiser = requestSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientRequest request) throws IOException {
        theSessionIdSerialiser.write(out, request.getSessionId());
        theRequestSerialiser.write(out, request.getRequest());
    }

    @Override
    protected GatewayClientRequest readUnchecked(InputStream in) throws IOException {
        // The session id is read into a local so that it is taken from the stream before the
        // request bytes that follow it.
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        return new GatewayClientRequest(sessionId, theRequestSerialiser.read(in));
    }
}
