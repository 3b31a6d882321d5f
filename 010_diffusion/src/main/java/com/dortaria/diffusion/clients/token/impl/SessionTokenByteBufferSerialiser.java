/*
 * Writes a session token to a ByteBuffer by having the token put its own bytes at the buffer's
 * position.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferSerialiser;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionToken} instances.
 *
 */
@Immutable
public final class SessionTokenByteBufferSerialiser extends AbstractByteBufferSerialiser<SessionToken> {

    /** {@inheritDoc} */
    @Override
    public void doWrite(final ByteBuffer destination, final SessionToken token) {
        // For a SessionTokenImpl this writes its raw external byte array.
        token.put(destination);
    }
}
