package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A sequence of bytes.
 */
public interface IBytes extends Bytes {
    /**
     * A convenient empty reference.
     */
    public static final IBytes EMPTY_BYTES = EmptyIBytes.INSTANCE;

    /**
     * Get the length of the byte sequence.
     *
     * @return the length
     */
    int length();

    /**
     * Access this byte sequence as a {@link IBytesInputStream}.
     *
     * @return the {@link IBytesInputStream}
     */
    IBytesInputStream newInputStream();

    /**
     * Copy this byte sequence to the given byte buffer.
     *
     * @param buffer the byte buffer to copy to
     * @throws BufferOverflowException if the bytes do not fit in the buffer
     * @throws ReadOnlyBufferException if the buffer is read only
     */
    void copyTo(ByteBuffer buffer) throws BufferOverflowException, ReadOnlyBufferException;

    /**
     * Copy this byte sequence to the given output stream.
     *
     * @param out the output stream
     * @throws IOException if an I/O error occurs
     */
    void copyTo(OutputStream out) throws IOException;

    /**
     * Access this byte sequence as a byte array.
     *
     * @return a byte array containing the bytes
     */
    byte[] toByteArray();

    /**
     * Add a hex-encoded representation of (up to) the first {@code length} bytes to the given {@link StringBuilder}.
     * @param sb the StringBuilder
     * @param length the maximum number of bytes to add
     */
    void appendHex(StringBuilder sb, int length);

    /**
     * Wrap a byte array, without copying it.
     *
     * @param bytes the bytes
     * @return the byte sequence
     */
    static IBytes toIBytes(byte[] bytes) {
        return new ArrayIBytes(bytes);
    }

    @Override
    default InputStream asInputStream() {
        return newInputStream();
    }

    /**
     * @return the bytes as an array that may be the one this object holds: it must not be changed
     */
    default byte[] toByteArrayInternal() {
        return toByteArray();
    }

    /**
     * @return a byte sequence with the content of this one that later changes to this one do not
     *         affect; an immutable sequence returns itself
     */
    default IBytes toIBytes() {
        return this;
    }

    /**
     * @return the bytes decoded as UTF-8
     */
    default String fromUTF8() {
        return new String(toByteArrayInternal(), StandardCharsets.UTF_8);
    }

    /**
     * @param other another byte sequence
     * @return whether both hold the same bytes
     */
    default boolean equalBytes(IBytes other) {
        return length() == other.length() && Arrays.equals(toByteArrayInternal(), other.toByteArrayInternal());
    }

    /**
     * @param bytes any bytes
     * @return the bytes as a byte sequence, sharing their storage where it is an array
     */
    static IBytes toIBytes(Bytes bytes) {
        if (bytes instanceof IBytes) {
            return (IBytes) bytes;
        }
        if (bytes instanceof ArrayBytes) {
            final ArrayBytes array = (ArrayBytes) bytes;
            return new ArrayIBytes(array.bytes(), array.offset(), array.length());
        }
        return new ArrayIBytes(bytes.toByteArray());
    }

    /**
     * @param bytes any bytes
     * @return the bytes as an array that may be shared with {@code bytes}: it must not be changed
     */
    static byte[] toByteArray(Bytes bytes) {
        return bytes instanceof IBytes ? ((IBytes) bytes).toByteArrayInternal() : bytes.toByteArray();
    }
}
