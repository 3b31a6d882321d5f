/*
 * Identifies a session by two longs, a server instance and a value, and converts it to and from
 * text as two 16-digit uppercase hexadecimal fields joined by a hyphen. Equality and hashing use
 * both fields, so parseString applied to a toString result gives an equal object.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionIdImpl implements SessionId {

    private final long serverInstance;
    private final long value;

    public SessionIdImpl(long serverInstance, long value) {
        this.serverInstance = serverInstance;
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XORing its two 32-bit halves before the usual prime-31
        // combination.
        result = prime * result + (int) (value ^ (value >>> 32));
        result = prime * result + (int) (serverInstance ^ (serverInstance >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SessionIdImpl other = (SessionIdImpl) obj;
        return value == other.value && serverInstance == other.serverInstance;
    }

    @Override
    public String toString() {
        return String.format("%016X-%016X", serverInstance, value);
    }

    long getServerInstance() {
        return serverInstance;
    }

    long getValue() {
        return value;
    }

    public static SessionId parseString(String text) {
        // With no hyphen, separator is -1 and substring throws; a field shorter than eight digits
        // also throws, and both become IllegalArgumentException.
        final int separator = text.indexOf('-');
        try {
            final long server = parseUnsignedLong(text.substring(0, separator));
            final long value = parseUnsignedLong(text.substring(separator + 1));
            return new SessionIdImpl(server, value);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown format: " + text);
        }
    }

    /**
     * Parses a hexadecimal value in two halves so that values with the top
     * bit set do not overflow.
     */
    private static long parseUnsignedLong(String text) {
        // For "FFFFFFFF00000002", high is 0xFFFFFFFF and low is 2; the shift gives a negative long
        // with the same bits that toString printed.
        Long high = Long.parseLong(text.substring(0, 8), 16);
        Long low = Long.parseLong(text.substring(8), 16);
        return (high << 32) + low;
    }

    public boolean sameServer(SessionId other) {
        final SessionIdImpl that = (SessionIdImpl) other;
        // Only the upper 32 bits of the server instance are compared, and the cast throws
        // ClassCastException for any other SessionId type.
        return (serverInstance >>> 32) == (that.serverInstance >>> 32);
    }

    public boolean sameServerInstance(SessionId other) {
        final SessionIdImpl that = (SessionIdImpl) other;
        return serverInstance == that.serverInstance;
    }

}
