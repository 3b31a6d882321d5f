/*
 * Writes a session-properties result as one option byte plus, for a found session, its property
 * map. Byte 0 stands for the NO_SUCH_SESSION result and byte 1 is followed by the string map.
 * Reading maps byte 0 back to that same instance, so the distinction survives a round trip.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link GetSessionPropertiesResult}.
 */
@CommandSerialiser(
    spec = "get-session-properties-result",  // NON-NLS
    valueType = GetSessionPropertiesResult.class)
public final class GetSessionPropertiesResultSerialiser extends
        AbstractSerialiser<GetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, GetSessionPropertiesResult result)
            throws IOException {
        // This is an identity check against the shared instance. Any other result object, even an
        // equal one, is written as byte 1 with its map.
        if (result == GetSessionPropertiesResult.NO_SUCH_SESSION) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeStringMap(out, result.getProperties());
        }
    }

    @Override
    protected GetSessionPropertiesResult readUnchecked(InputStream in)
            throws IOException {
        // Byte 1 is tested first. Byte 0 yields the shared NO_SUCH_SESSION instance, so callers
        // can keep comparing with ==.
        byte b = EncodedDataCodec.readByte(in);
        if (b == 1) {
            return GetSessionPropertiesResult.createResult(
                EncodedDataCodec.readStringMap(in));
        }
        if (b == 0) {
            return GetSessionPropertiesResult.NO_SUCH_SESSION;
        }
        // Any byte other than 0 or 1 is treated as corrupt input.
        throw new IOException("Invalid option byte " + b);
    }
}
