/*
 * Converts a StatusResponse to and from one byte holding the ordinal of its Status, and rebuilds
 * it as a StatusResponseImpl on read.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.StatusResponse;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
public final class StatusResponseSerialiser extends AbstractSerialiser<StatusResponse> {

    public StatusResponseSerialiser() {
        super(StatusResponse.class);
    }

    @Override
    public StatusResponse readUnchecked(InputStream in) throws IOException {
        final byte idx = EncodedDataCodec.readByte(in);
        // The byte indexes Status.values() directly, so the wire value depends on declaration
        // order; any byte outside 0 to values().length - 1, negatives included, throws
        // ArrayIndexOutOfBoundsException.
        final StatusResponse.Status status = StatusResponse.Status.values()[idx];
        return new StatusResponseImpl(status);
    }

    @Override
    public void write(OutputStream out, StatusResponse res) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) res.getStatus().ordinal());
    }

}
