package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;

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
     * Redeclared without IOException, so closing never needs a checked handler.
     */
    @Override
    public abstract void close();

    /**
     * Reset so that the stream can be used again.
     */
    public abstract void reset();
}
