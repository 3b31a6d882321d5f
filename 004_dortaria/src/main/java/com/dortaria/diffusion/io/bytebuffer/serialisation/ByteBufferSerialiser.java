package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

/**
 * To serialise an object to a ByteBuffer.
 *
 * @param <T> The type of object that can be serialised
 */
public interface ByteBufferSerialiser<T> {

    /**
     * Serialise the {@link Object value} to the {@link ByteBuffer destination}.
     *
     * @param destination   The {@link ByteBuffer} to write to.
     * @param value         The {@link Object} to be written.
     *
     * @return True if the serialisation was successful and completed, or false
     * if there was insufficient space in the destination.
     *
     * @throws IllegalArgumentException Thrown if the value type was not supported
     * or did not meet serialisation requirements.
     */
    boolean write(ByteBuffer destination, T value) throws IllegalArgumentException;
}
