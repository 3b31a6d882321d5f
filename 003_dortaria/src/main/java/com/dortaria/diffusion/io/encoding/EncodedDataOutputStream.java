package com.dortaria.diffusion.io.encoding;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * helper class to handle variable length integers
 *
 */
@NotThreadSafe
public final class EncodedDataOutputStream
{
    /**
     * Writes go straight to this stream, and nothing here flushes or closes it. The caller owns
     * both.
     */
    private final OutputStream delegate;

    /**
     * Constructor
     *
     * @param delegate
     */
    public EncodedDataOutputStream(
        final OutputStream delegate)
    {
        this.delegate = delegate;
    }

    /**
     * @param v
     * @throws IOException
     */
    public void writeByte(
        final byte v) throws IOException
    {
        // A byte with its top bit set occupies two bytes on the wire.
        EncodedDataCodec.writeByte(delegate, v);
    }

    /**
     * @param v
     * @throws IOException
     */
    public void writeInt32(
        final int v) throws IOException
    {
        EncodedDataCodec.writeInt32(delegate, v);
    }

    /**
     * @param v
     * @throws IOException
     */
    public void writeInt64(
        final long v) throws IOException
    {
        EncodedDataCodec.writeInt64(delegate, v);
    }

    /**
     * @param bytes
     * @throws IOException
     */
    public void writeBytes(
        final byte[] bytes) throws IOException
    {
        // The length prefix is written before the data, so readers must use readBytes to consume
        // both.
        EncodedDataCodec.writeByteArray(delegate, bytes);
    }

    /**
     * Utility method for writing strings
     *
     * @param s
     * @throws IOException
     */
    public void writeString(
        final String s) throws IOException
    {
        EncodedDataCodec.writeString(delegate, s);
    }
}
