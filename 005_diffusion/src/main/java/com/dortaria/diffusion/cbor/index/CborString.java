/*
 * Wraps the raw UTF-8 bytes of a CBOR text string and compares, measures and writes them from
 * those bytes where it can. Equality and hashing use the byte content, while text-based
 * conversions decode the bytes to a String on each call.
 */
package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * CborString.
 */
@Immutable
public final class CborString implements CborScalar {
    private final byte[] utf8Bytes;

    /**
     * Constructor.
     */
    public CborString(byte[] utf8Bytes) {
        this.utf8Bytes = utf8Bytes;
    }

    @Override
    public CborType type() {
        return CborType.STRING;
    }

    @SuppressWarnings("squid:S2226")
    @Override
    public long asLong() {
        // An exact integer parse is tried first, then a decimal parse that is accepted only when
        // it has no fractional part and fits a long: 3.0 gives 3, while 3.5 or 1e30 throws
        // NumberFormatException.
        String stringValue = toString();
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException ex) {
            // Fall back to parsing as a decimal.
        }
        BigDecimal decimal = new BigDecimal(stringValue);
        try {
            return decimal.longValueExact();
        } catch (ArithmeticException exa) {
            throw new NumberFormatException("Decimal string cannot be represented as long");
        }
    }

    @Override
    public boolean stringEquals(byte[] utf8BytesToCompare) {
        // Compares bytes directly, avoiding the decode and re-encode done by the interface
        // default.
        return Arrays.equals(utf8Bytes, utf8BytesToCompare);
    }


    @Override
    public int maxLength() {
        // For valid UTF-8 the byte count bounds the decoded chars, since one to three bytes give
        // one char and four bytes give two.
        return utf8Bytes.length;
    }

    @Override
    public void write(CharBuffer buffer, CharsetDecoder decoder) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(utf8Bytes);
        // The decoder is passed in and may carry state from earlier use, so it is reset first and
        // flushed after the end-of-input decode.
        decoder.reset();
        decoder.decode(byteBuffer, buffer, true);
        decoder.flush(buffer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CborString that = (CborString) o;
        return Arrays.equals(utf8Bytes, that.utf8Bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(utf8Bytes);
    }

    @Override
    public String toString() {
        return new String(utf8Bytes, StandardCharsets.UTF_8);
    }
}
