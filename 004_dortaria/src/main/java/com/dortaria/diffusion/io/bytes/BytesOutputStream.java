package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;

/**
 * {@link OutputStream} to accumulate up bytes (but implements {@link Bytes} to allow access to this content).  See
 * {@link #write(byte[], int, int)}.
 *
 */
public abstract class BytesOutputStream extends OutputStream implements Bytes {
    /**
     * @return the bytes that have been written to this stream.   The content of the bytes object does not change when this stream is
     * modified further.
     */
    public abstract Bytes toBytes();

    /**
     * The thrown type is narrowed to the unchecked BytesStreamClosedException, so callers need not
     * handle IOException for writes.
     */
    @Override
    public abstract void write(int b) throws BytesStreamClosedException;

    /**
     * The same narrowing applies here: writing after close raises an IllegalStateException
     * subclass instead of an IOException.
     */
    @Override
    public abstract void write(byte[] b) throws BytesStreamClosedException;

    /**
     * Append a range of bytes to the end of this stream.
     * @param b source of the additional bytes.
     * @param off start position of the additional bytes
     * @param len number of bytes to write
     * @throws BytesStreamClosedException if the stream has been closed.
     *  Note that this is different from the behaviour of {@link ByteArrayOutputStream}
     * @throws IndexOutOfBoundsException if the range is not contained within {@code b}
     * @throws NullPointerException if {@code b == null}
     * @see OutputStream#write
     */
    @Override
    public abstract void write(byte[] b, int off, int len) throws BytesStreamClosedException;

    /**
     * Close this stream.  Note that {@link #reset()} cannot be called once the stream has been closed.
     *
     * @see OutputStream
     */
    @Override
    public abstract void close();

    /**
     * Discard any accumulated bytes and make this stream usable again.  This is the same behaviour as
     * {@link ByteArrayOutputStream}, except that this will throw {@link BytesStreamClosedException}
     * if the stream has been closed.
     */
    public abstract void reset();
}
