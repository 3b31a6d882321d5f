/*
 * Reads a session token from a ByteBuffer by copying the next 24 bytes into a new array and
 * wrapping that array in a SessionTokenImpl.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Deserialiser for {@link SessionToken instances}.
 *
 */
@Immutable
public final class SessionTokenByteBufferDeserialiser extends AbstractByteBufferDeserialiser<SessionToken> {

    /** {@inheritDoc} */
    @Override
    public ByteBufferDeserialiser.Deserialised<SessionToken> doRead(final ByteBuffer source) {
        // Session tokens are a fixed 24 bytes
        final byte[] external = new byte[24];
        // This advances the position by 24. With fewer than 24 bytes remaining, ByteBuffer.get
        // throws BufferUnderflowException.
        source.get(external);
        return success(new SessionTokenImpl(external));
    }
}
