/*
 * Holds a view of a slice of a byte array, given by offset and length, which the constructor
 * checks but does not copy, and bytes() hands out that same array. Copies are made only by
 * toByteArray, or by toByteArrayInternal when the slice is not the whole array. Hashing, equality
 * and the stream and output helpers read just the slice.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Abstract common type for implementations of types based on arrays of bytes.
 */
public abstract class AbstractBytes implements ArrayBytes {
    private final byte[] bytes;
    private final int offset;
    private final int length;

    protected AbstractBytes(byte[] bytes, int offset, int length) {
        this.offset = requireNotNegative("offset", offset);
        this.length = requireNotNegative("length", length);
        // Checked after both values are known not to be negative, so a slice ending exactly at
        // bytes.length, such as offset 2 and length 3 in a 5-byte array, is accepted.
        if (offset + length > bytes.length) {
            throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", but bytes.length=" + bytes.length);
        }
        this.bytes = bytes;
    }

    private static int requireNotNegative(String what, int value) {
        // Zero passes; only negative values are rejected, with IndexOutOfBoundsException.
        if (value < 0) {
            throw new IndexOutOfBoundsException(what + " must be positive but is " + value);
        }
        return value;
    }

    @Override
    public final byte[] bytes() {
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
        return Arrays.copyOfRange(bytes(), offset(), offset() + length());
    }

    /**
     * @return the bytes of the value from index 0: the array itself where it holds exactly
     *         them, otherwise a copy
     */
    public final byte[] toByteArrayInternal() {
        // Skips the copy when the slice starts at 0 and covers the whole array, so changes to the
        // returned array then change this value.
        return offset == 0 && length == bytes.length ? bytes : toByteArray();
    }

    @Override
    public final InputStream asInputStream() {
        return new ByteArrayInputStream(bytes, offset, length);
    }

    @Override
    public final void copyTo(OutputStream target) throws IOException {
        target.write(bytes, offset, length);
    }

    @Override
    public int hashCode() {
        // Same formula as Arrays.hashCode over the slice only: for bytes {1, 2}, 31 * (31 * 1 + 1)
        // + 2 = 994, so equal slices in different arrays hash alike, as equals needs.
        int result = 1;
        for (int i = 0; i < length; i++) {
            result = 31 * result + bytes[offset + i];
        }
        return result;
    }

    @Override
    public String toString() {
        int maxBytes = Math.min(80, length);
        byte[] b = new byte[maxBytes];
        for (int i = 0; i < maxBytes; i++) {
            b[i] = bytes[offset + i];
        }
        return "Binary <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(b);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || !getClass().equals(o.getClass())) {
            return false;
        } else {
            AbstractBytes other = (AbstractBytes) o;
            return equalBytes(other.bytes(), other.offset(), other.length());
        }
    }

    @Override
    public final boolean equalBytes(byte[] otherBytes, int otherOffset, int otherLength) {
        if (length != otherLength) {
            return false;
        } else if (bytes == otherBytes && offset == otherOffset) {
            return true;
        } else {
            for (int i = 0; i < otherLength; i++) {
                if (bytes[offset + i] != otherBytes[otherOffset + i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
