package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * {@link OutputStream} for {@link IBytes}.
 */
public abstract class IBytesOutputStream extends OutputStream implements IBytes {
    /**
     * Get an {@link IBytes} instance containing the data written to this stream.
     * @return the bytes
     */
    public abstract IBytes toBytes();

    /**
     * @return a copy of the bytes written so far
     */
    @Override
    public IBytes toIBytes() {
        return toBytes();
    }

    /**
     * Redeclared to narrow the throws clause, so callers need not handle IOException when writing.
     */
    @Override
    public abstract void write(int b) throws IBytesStreamClosedException;

    @Override
    public abstract void write(byte[] b) throws IBytesStreamClosedException;

    @Override
    public abstract void write(byte[] b, int off, int len) throws IBytesStreamClosedException;

    /**
     * Write the UTF-8 encoding of a string.
     *
     * @param s the string
     */
    public void utf8Encode(String s) {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Redeclared without IOException, so closing never needs a checked handler.
     */
    @Override
    public abstract void close();

    /**
     * Reset so that the stream can be used again.
     */
    public abstract void reset();
}
