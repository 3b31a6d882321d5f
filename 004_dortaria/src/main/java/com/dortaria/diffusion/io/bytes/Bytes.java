package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 *
 * An immutable array of bytes.
 *
 *
 */
public interface Bytes {
    /**
     * An instance of {@link Bytes} containing no bytes.
     */
    public static final Bytes EMPTY_BYTES = EmptyBytes.INSTANCE;

    /**
     * Returns the number of bytes in this sequence.
     *
     * @return the number of bytes in this sequence.
     */
    public int length();

    /**
     * Returns a new {@link BytesInputStream} for reading this byte sequence.
     * The behavior of multiple streams over the same {@link Bytes} is
     * unspecified.
     *
     * @return a new input stream for reading the bytes.
     */
    public BytesInputStream newInputStream();

    /**
     * Copy the entire byte sequence into the given buffer, which must have
     * sufficient {@link ByteBuffer#remaining remaining} space to hold all
     * these bytes.
     *
     * @param buffer buffer into which bytes are to be transferred
     * @throws BufferOverflowException if remaining capacity is insufficient.
     * @throws ReadOnlyBufferException if this buffer is read-only.
     */
    public void copyTo(ByteBuffer buffer)
        throws BufferOverflowException, ReadOnlyBufferException;

    /**
     * Copy the entire byte sequence to the given stream.
     *
     * @param stream stream to which bytes are to be transferred
     * @throws IOException if there is an I/O error while writing to the
     *   stream
     */
    public void copyTo(OutputStream stream) throws IOException;

    /**
     * Copy the entire byte sequence to a new byte array.  A byte array
     * {@code b} returned by this method always satisfies {@code b.length ==
     * length()}.
     */
    public byte[] toByteArray();
}
