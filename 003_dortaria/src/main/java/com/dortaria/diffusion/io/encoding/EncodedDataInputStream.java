package com.dortaria.diffusion.io.encoding;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * helper class to handle variable length integers
 *
 */
@NotThreadSafe
public final class EncodedDataInputStream
{
    /**
     * Every read goes straight to this stream with no buffering or closing here. Interleaving
     * reads from another thread would break the varint framing.
     */
    private final InputStream delegate;

    /**
     * Constructor
     *
     * @param in
     */
    public EncodedDataInputStream(
        final InputStream in)
    {
        // This class never closes the stream; the caller keeps ownership of it.
        this.delegate = in;
    }

    /**
     * @return the value
     * @throws IOException
     */
    public byte readByte() throws IOException
    {
        return EncodedDataCodec.readByte(delegate);
    }

    /**
     * @return the value
     * @throws IOException
     */
    public int readInt32() throws IOException
    {
        return EncodedDataCodec.readInt32(delegate);
    }

    /**
     * @return the value
     * @throws IOException
     */
    public long readInt64() throws IOException
    {
        return EncodedDataCodec.readInt64(delegate);
    }

    /**
     * @return the value
     * @throws IOException
     */
    public byte[] readBytes() throws IOException
    {
        return EncodedDataCodec.readByteArray(delegate);
    }

    /**
     * Utility method for reading strings
     *
     * @return the string value
     * @throws IOException
     */
    public String readString() throws IOException
    {
        return EncodedDataCodec.readString(delegate);
    }
}
