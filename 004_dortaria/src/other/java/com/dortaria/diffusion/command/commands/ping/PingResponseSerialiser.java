/*
 * Maps ping responses to and from an empty body, pairing with the request serialiser: write
 * produces zero bytes and read yields the shared response constant.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for ping responses.
 *
 */
@Immutable
@CommandSerialiser(spec = "ping-response", valueType = PingResponse.class)
public final class PingResponseSerialiser
    extends AbstractSerialiser<PingResponse> {

    /**
     * Constructor.
     */
    public PingResponseSerialiser() {
        super(PingResponse.class);
    }

    @Override
    public PingResponse readUnchecked(InputStream in) {
        // Every read returns the same instance, so callers cannot tell responses apart and need no
        // per-message state.
        return PingResponse.PING_RESPONSE;
    }

    @Override
    public void write(OutputStream out, PingResponse value) {
        // Method intentionally left empty.
    }

}
