package com.dortaria.diffusion.clients.token;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.nio.ByteBuffer;

/**
 * A token that identifies a session to a reconnecting client. Its external
 * form is a fixed length string of ASCII characters, returned by
 * {@link Object#toString()}.
 */
public interface SessionToken {

    /**
     * Writes the external form of the token.
     *
     * @param destination the buffer to write to
     */
    void put(ByteBuffer destination);

    /**
     * @return the external form of the token as bytes
     */
    IBytes toBytes();
}
