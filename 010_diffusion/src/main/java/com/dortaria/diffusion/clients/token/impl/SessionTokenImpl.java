package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a {@link SessionToken session token}.
 *
 */
@Immutable
public final class SessionTokenImpl implements SessionToken {
    /**
     * One array backs put, toString, equals and hashCode, so all four agree on the token's value.
     */
    private final byte[] external;

    /**
     * Creates a {@link SessionToken session token} from a string produced by {@link #toString()}.
     *
     * @param externalString the external string
     * @return the instance
     */
    public static SessionToken fromExternalString(final String externalString) {
        // Inverse of toString: both convert with the same ASCII charset, so a string from toString
        // rebuilds an equal token.
        final byte[] external = externalString.getBytes(CharsetUtils.ASCII);
        return new SessionTokenImpl(external);
    }

    /**
     * Creates a new instance.
     *
     * @param external a {@link SessionToken} formatted as a byte[], as produced by {@link #put(ByteBuffer)}.
     */
    public SessionTokenImpl(byte[] external) {
        // The array is stored as given, not copied, so later changes made through the caller's
        // reference show in this token.
        this.external = external;
    }

    // -------------------------------------------------------------------------
    // Lifecycle x Externalisable
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void put(final ByteBuffer destination) {
        // Writes every byte of the token. The destination needs external.length bytes remaining or
        // ByteBuffer throws BufferOverflowException.
        destination.put(external);
    }

    /** {@inheritDoc} */
    @Override
    public IBytes toBytes() {
        return new ArrayIBytes(external);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Content-based hash, consistent with equals, so equal tokens from different arrays hash
        // alike.
        return Arrays.hashCode(external);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SessionTokenImpl other = (SessionTokenImpl) o;
        return Arrays.equals(this.external, other.external);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new String(external, CharsetUtils.ASCII);
    }
}
