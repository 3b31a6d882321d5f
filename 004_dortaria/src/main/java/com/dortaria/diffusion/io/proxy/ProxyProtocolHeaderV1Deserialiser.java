package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A ByteBufferDeserialiser that generates a {@link ProxyProtocolHeader} from the contents
 * of a bytebuffer using PROXY protocol version 1.
 * <p>
 * This only supports reading and does not support generating headers for protocol version 1.
 * The basics are that if a header is found, an exception must be thrown, because headers
 * are not supported.
 */
@Immutable
public final class ProxyProtocolHeaderV1Deserialiser extends AbstractByteBufferDeserialiser<ProxyProtocolHeader> {
    /** Singleton instance */
    public static final ByteBufferDeserialiser<ProxyProtocolHeader> INSTANCE = new ProxyProtocolHeaderV1Deserialiser();

    /** The plain signature to check for for the version 1 header */
    private static final byte[] PLAIN_SIGNATURE = new byte[] {
        (byte)'P', (byte)'R', (byte)'O', (byte)'X', (byte)'Y'
    };

    /**
     * Private constructor.
     */
    private ProxyProtocolHeaderV1Deserialiser() {
    }

    @Override
    protected Deserialised<ProxyProtocolHeader> doRead(ByteBuffer source)
        throws BufferUnderflowException, DeserialisationException {
        // All five signature bytes must be present before comparing, otherwise more data is
        // requested.
        if (source.remaining() < PLAIN_SIGNATURE.length) {
            return insufficientData();
        }

        for (int counter = 0; counter < PLAIN_SIGNATURE.length; counter++) {
            if (source.get() != PLAIN_SIGNATURE[counter]) {
                return unrecognised();
            }
        }

        // A matching text prefix is an error, not unrecognised, so a version 1 header is refused
        // instead of being passed on as other data.
        throw new DeserialisationException("Human readable versions of the PROXY protocol are not supported");
    }
}
