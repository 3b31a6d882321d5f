package com.dortaria.diffusion.cbor.index;

import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Scalar values
 */
@Immutable
public interface CborScalar {

    /**
     * The type of the scalar.
     */
    CborType type();

    /**
     * Representation as a boolean.
     */
    default boolean asBoolean() {
        // The defaults all parse toString, so implementations must render text these parsers
        // accept. asBoolean never throws: any text other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(toString());
    }

    /**
     * Representation as a long.
     */
    default long asLong() {
        return Long.parseLong(toString());
    }

    /**
     * Representation as a double.
     */
    default double asDouble() {
        return Double.parseDouble(toString());
    }

    /**
     * Representation as a decimal
     */
    default BigDecimal asDecimal() throws NumberFormatException {
        return new BigDecimal(toString());
    }

    /**
     * Compare the string representation of the scalar (that is, the
     * representation of STRING, LONG, DOUBLE and BOOLEAN types as strings)
     * with the specified sequence of UTF-8 bytes.
     */
    default boolean stringEquals(byte[] utf8Bytes) {
        // Encodes toString on every call. Subclasses holding UTF-8 bytes can compare directly
        // instead.
        return Arrays.equals(toString().getBytes(StandardCharsets.UTF_8), utf8Bytes);
    }

    /**
     * Is the scalar a number?
     */
    default boolean isNumber() {
        return false;
    }

    /**
     * Return the maximum number of characters that would be required by
     * {@link #write(CharBuffer, CharsetDecoder)} to fully render a scalar.
     */
    default int maxLength() {
        // Counted in characters of toString, the unit written to the CharBuffer.
        return toString().length();
    }

    /**
     * Write the string representation of the Scalar to the CharBuffer.
     */
    default void write(CharBuffer buffer, CharsetDecoder utf8Decoder) {
        buffer.put(toString());
    }
}
