/*
 * Writes a session token as its byte form and reads one back by taking a fixed 24 bytes from the
 * stream.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Session token serialiser.
 *
 */
@Immutable
public final class SessionTokenSerialiser extends AbstractSerialiser<SessionToken> {

    @Override
    public void write(OutputStream out, SessionToken t) throws IOException {
        t.toBytes().copyTo(out);
    }

    @Override
    protected SessionToken readUnchecked(InputStream in) throws IOException {
        // The fixed 24 matches the generator when standard Base64 is used: 18 bytes form six
        // 3-byte groups, each giving 4 characters, 6 × 4 = 24.
        byte[] bytes = IOUtils.readByteArray(in, 24);
        return new SessionTokenImpl(bytes);
    }

}
