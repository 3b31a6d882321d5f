/*
 * Serialises ping responses as an empty payload: write emits nothing and readUnchecked returns a
 * new response without touching the stream.
 */
package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the single value 'ping'-style {@link PingResponse} class.
 */
@Immutable
public final class PingResponseSerialiser extends AbstractSerialiser<PingResponse> {

    /**
     * Constructor
     */
    public PingResponseSerialiser() {
        super(PingResponse.class);
    }

    @Override
    public PingResponse readUnchecked(InputStream input) throws IOException {
        // No bytes are read, matching the empty write, so the stream stays at the start of
        // whatever follows.
        return new PingResponse();
    }

    @Override
    public void write(OutputStream output, PingResponse res) throws IOException {
        // nothing to do
    }

}
