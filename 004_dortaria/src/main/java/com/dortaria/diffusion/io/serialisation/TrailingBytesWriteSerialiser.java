package com.dortaria.diffusion.io.serialisation;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link Serialiser} for values that end with a run of bytes, which is
 * written as a byte array after the head without being copied first.
 *
 * @param <V> the value type
 */
public interface TrailingBytesWriteSerialiser<V> extends Serialiser<V> {

    /**
     * Write every field of the value except the trailing bytes.
     *
     * @param out the stream to write to
     * @param value the value
     * @throws IOException if the stream fails
     */
    void writeHead(OutputStream out, V value) throws IOException;

    /**
     * @param value the value
     * @return the trailing bytes of the value
     */
    IBytes getTail(V value);

    /**
     * Writes the head, then the tail as a byte array (length, then bytes).
     */
    @Override
    default void write(OutputStream out, V value) throws IOException {
        writeHead(out, value);
        final IBytes tail = getTail(value);
        EncodedDataCodec.writeInt32(out, tail.length());
        tail.copyTo(out);
    }
}
