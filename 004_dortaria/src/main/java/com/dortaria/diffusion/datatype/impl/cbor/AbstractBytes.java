package com.dortaria.diffusion.datatype.impl.cbor;

import com.dortaria.diffusion.datatype.internal.InternalBytes;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Common functionality for all {@link Bytes} implementations. Objects
 * of this class can be compared using {@link Bytes#equals(Object)} by
 * comparing their {@code byte[]} contents.
 *
 */
public abstract class AbstractBytes implements InternalBytes {
    private final byte[] bytes;
    private final int offset;
    private final int length;

    /**
     * Create a new AbstractBytes object containing a range of data from the
     * given byte array.
     *
     * @param bytes the byte array containing the data
     * @param offset the offset of the data in {@code bytes}
     * @param length the length of the data in {@code bytes}
     */
    protected AbstractBytes(byte[] bytes, int offset, int length) {
        // Offset and length are checked for being non-negative before the bounds sum, so a
        // negative value cannot slip past the range test. A null array fails at bytes.length with
        // NullPointerException.
        this.offset = requireNotNegative("offset", offset);
        this.length = requireNotNegative("length", length);
        if (offset + length > bytes.length) {
            throw new IndexOutOfBoundsException(
                "offset=" + offset + ", length=" + length +
                    ", but bytes.length=" + bytes.length);
        }
        // The array is kept without copying, so later changes to it show through this object.
        this.bytes = bytes;
    }

    /**
     * Ensure that the given value is not negative.
     *
     * @param what the name of the value to check
     * @param value the value to check.
     * @return the value
     * @throws IndexOutOfBoundsException if the value is negative.
     */
    private static int requireNotNegative(String what, int value) {
        // Zero passes, so an empty range is accepted at any offset up to bytes.length.
        if (value < 0) {
            throw new IndexOutOfBoundsException(
                what + " must be positive but is " + value);
        }
        return value;
    }

    /**
     * @return a new {@link CBORParser} than can read objects from this Bytes.
     */
    public final CBORParser newParser() {
        // The parser sees only the range from offset to offset + length, not the whole array.
        return JacksonContext.createCBORParser(bytes, offset, length);
    }

    @Override
    public final byte[] bytes() {
        // This is the internal array itself, shared rather than copied.
        return bytes;
    }

    @Override
    public final int offset() {
        return offset;
    }

    @Override
    public final int length() {
        return length;
    }

    @Override
    public byte[] toByteArray() {
        // The copy holds only the range, so its length always equals length().
        return Arrays.copyOfRange(bytes(), offset(), offset() + length());
    }

    /**
     * Returns an InputStream that reads from the byte array.
     *
     * @return stream
     */
    @Override
    public final InputStream asInputStream() {
        return new ByteArrayInputStream(bytes, offset, length);
    }

    /**
     * Copies the contents of the byte array to an output stream.
     *
     * @param target stream to write the bytes
     * @throws IOException
     */
    @Override
    public final void copyTo(OutputStream target) throws IOException {
        target.write(bytes, offset, length);
    }

    /**
     * Derive the hash code for the data.
     *
     * @return hash code
     */
    @Override
    public final int hashCode() {
        // This is the Arrays.hashCode formula over the range, so equal content gives equal hashes
        // whatever the offset. Bytes count as signed, so for the range {1, 2}: 31 * (31 * 1 + 1) +
        // 2 = 994.
        int result = 1;
        for (int i = 0; i < length; i++) {
            result = 31 * result + bytes[offset + i];
        }
        return result;
    }

    /**
     * Obtain a textual representation of the object.
     *
     * @return text
     */
    @Override
    public String toString() {
        // At most 80 bytes are decoded, so the text stays bounded for large payloads while the
        // full length is still reported.
        int maxBytes = Math.min(80, length);
        byte[] b = new byte[maxBytes];
        for (int i = 0; i < maxBytes; i++) {
            b[i] = bytes[offset + i];
        }
        return "Binary <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(b);
    }

    /**
     * Tests for equality.
     *
     * @param o object to compare
     * @return true if o is Bytes and has identical content as this
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // An exact class match is required, so instances of two different subclasses with the same
        // content are never equal.
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }
        AbstractBytes other = (AbstractBytes) o;
        return equalBytes(other.bytes(), other.offset(), other.length());
    }

    /**
     * Tests for equality of the content of this object with a byte array.
     *
     * @param otherBytes the byte array
     * @param otherOffset the offset to the first byte in {@code otherBytes}
     * @param otherLength the number of bytes in {@code otherBytes}
     * @return true if this is identical to the range of bytes specified
     */
    @Override
    public final boolean equalBytes(byte[] otherBytes, int otherOffset,
                                    int otherLength) {
        if (length != otherLength) {
            return false;
        }

        // The same array, offset and length mean the same range, so the byte loop can be skipped.
        if (bytes == otherBytes && offset == otherOffset) {
            return true;
        }

        for (int i = 0; i < otherLength; i++) {
            if (bytes[offset + i] != otherBytes[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }


}
