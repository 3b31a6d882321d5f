package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values in their binary representation.
 *
 * @param <V> the value type
 */
public interface WriteSerialiser<V> {

    /**
     * Writes the object to the specified stream.
     *
     * @param stream - the destination stream for the message
     * @param value - the {@link Object} to write to the stream
     * @throws IOException currently output streams declare methods to throw {@link IOException}
     */
    void write(OutputStream stream, V value) throws IOException;
}
