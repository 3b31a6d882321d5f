/*
 * Maps ping requests to and from an empty body: writing emits nothing, and reading returns the
 * shared request constant without consuming any bytes from the stream.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for ping requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "ping-request", valueType = PingRequest.class)
public final class PingRequestSerialiser extends AbstractSerialiser<PingRequest> {

    /**
     * Constructor.
     */
    public PingRequestSerialiser() {
        super(PingRequest.class);
    }

    @Override
    public PingRequest readUnchecked(InputStream in) {
        // No bytes are read, so the stream position is left exactly where the body would begin.
        return PingRequest.PING_REQUEST;
    }

    @Override
    public void write(OutputStream out, PingRequest value) {
        // Method intentionally left empty.
    }

}
