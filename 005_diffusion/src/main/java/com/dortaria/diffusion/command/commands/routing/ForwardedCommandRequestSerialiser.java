/*
 * Encodes and decodes a forwarded command as a 32-bit service id, then the session description
 * written by the injected session serialiser, then the command bytes as a byte array. Reading
 * takes the three fields back in that same order.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ForwardedCommandRequest}: the service id, the
 * session, then the serialised command.
 */
@Immutable
@CommandSerialiser(spec = "forwarded-command-request", valueType = ForwardedCommandRequest.class)
public final class ForwardedCommandRequestSerialiser extends AbstractSerialiser<ForwardedCommandRequest> {

    private final SessionDescriptionSerialiser theSessionSerialiser;

    /**
     * Constructor.
     *
     * @param sessionSerialiser the session description serialiser
     */
    public ForwardedCommandRequestSerialiser(SessionDescriptionSerialiser sessionSerialiser) {
        theSessionSerialiser = sessionSerialiser;
    }

    @Override
    public void write(OutputStream out, ForwardedCommandRequest value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        theSessionSerialiser.write(out, value.getSession());
        // The command is copied out to a plain byte array for the codec, and readUnchecked wraps
        // the array back into IBytes.
        EncodedDataCodec.writeByteArray(out, value.getCommand().toByteArray());
    }

    @Override
    protected ForwardedCommandRequest readUnchecked(InputStream in) throws IOException {
        final int serviceId = EncodedDataCodec.readInt32(in);
        // The session must be read after the service id and before the command bytes, matching
        // write, because each field starts where the one before ends.
        final SessionDescription session = theSessionSerialiser.read(in);
        return new ForwardedCommandRequest(
            serviceId,
            session,
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
