package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * A sequence of bytes.
 */
public interface IBytes {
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
        return bytes.length == 0 ? EMPTY_BYTES : new ArrayIBytes(bytes);
    }
}
