/*
 * Encodes a get-session-properties result as a one-byte option followed, when present, by a string
 * map of the session's properties. Reading reverses this and rejects any option byte other than 0
 * or 1 with an IOException.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link GetSessionPropertiesResult}s
 *
 */
@CommandSerialiser(
    spec = "get-session-properties-result",
    valueType = GetSessionPropertiesResult.class
)
public final class GetSessionPropertiesResultSerialiser extends AbstractSerialiser<GetSessionPropertiesResult> {

    /**
     * Constructor
     */
    public GetSessionPropertiesResultSerialiser() {
        super(GetSessionPropertiesResult.class);
    }

    @Override
    public void write(
        OutputStream out,
        GetSessionPropertiesResult result) throws IOException {

        // The comparison is by identity, so only the shared NO_SUCH_SESSION instance is written as
        // option 0. Any other result, even an equivalent one, takes the map branch.
        if (result == GetSessionPropertiesResult.NO_SUCH_SESSION) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStringMap(out, result.getProperties());
        }

    }

    @Override
    protected GetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {

        final byte option = EncodedDataCodec.readByte(in);

        if (option == 1) {
            return GetSessionPropertiesResult.createResult(readStringMap(in));
        }

        if (option == 0) {
            // Returning the shared constant lets the identity check in write still hold after a
            // round trip.
            return GetSessionPropertiesResult.NO_SUCH_SESSION;
        }

        throw new IOException("Invalid option byte " + option);
    }

}
