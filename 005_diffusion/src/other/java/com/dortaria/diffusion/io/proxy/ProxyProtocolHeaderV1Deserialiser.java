package com.dortaria.diffusion.io.proxy;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A deserialiser for PROXY protocol headers, version 1. Human readable versions of this protocol are not supported.
 *
 */
@Immutable
public final class ProxyProtocolHeaderV1Deserialiser extends AbstractByteBufferDeserialiser {

    /**
     * An instance of this class. It can be reused because it is immutable.
     */
    public static final ByteBufferDeserialiser INSTANCE = new ProxyProtocolHeaderV1Deserialiser();

    /**
     * Signature bytes of plain format PROXY protocol version 1 header.
     */
    private static final byte[] PLAIN_SIGNATURE = new byte[] { 80, 82, 79, 88, 89 }; // "PROXY" (in ASCII)

    private ProxyProtocolHeaderV1Deserialiser() {
        // Prevents instances
    }

    @Override
    protected Object doRead(final ByteBuffer buffer) throws BufferUnderflowException, DeserialisationException {
        // The full signature must be present before comparing, so a short buffer waits for more
        // data rather than being judged.
        if (buffer.remaining() < PLAIN_SIGNATURE.length) {
            return DeserialisationResult.INSUFFICIENT_DATA;
        }

        // A mismatch returns UNRECOGNISED, leaving this input for other deserialisers to try.
        for (byte b : PLAIN_SIGNATURE) {
            if (buffer.get() != b) {
                return DeserialisationResult.UNRECOGNISED;
            }
        }

        // A matching signature is always an error, because the text form is recognised only so
        // that it can be refused.
        throw new DeserialisationException("Human readable versions of the PROXY protocol are not supported");
    }
}
