/*
 * Serialises ping requests as an empty payload: write emits nothing and readUnchecked returns a
 * new request without touching the stream.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the single value 'ping'-style {@link PingRequest} class.
 *
 */
@Immutable
public final class PingRequestSerialiser extends AbstractSerialiser<PingRequest> {

    /**
     * Constructor
     */
    public PingRequestSerialiser() {
        super(PingRequest.class);
    }

    @Override
    public PingRequest readUnchecked(InputStream input) throws IOException {
        // No bytes are consumed, matching the empty write, so the stream stays positioned at
        // whatever follows.
        return new PingRequest();
    }

    @Override
    public void write(OutputStream output, PingRequest req) throws IOException {
        // nothing to do
    }

}
