package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Abstract base for implementations that wraps
 * {@link ByteBufferSerialiser#write(ByteBuffer, Object)}
 * such that {@link BufferOverflowException}s are automatically
 * caught.
 *
 * @param <T> The type of object the subclass can serialise
 */
public abstract class AbstractByteBufferSerialiser<T> implements ByteBufferSerialiser<T> {

    @Override
    public final boolean write(ByteBuffer destination, T value) {
        // Remembered so a write that runs out of space can be undone.
        final int original = destination.position();
        try {
            doWrite(destination, value);
            return true;
        }
        catch (BufferOverflowException e) {
            // Only the position is rewound, so the buffer reads as if nothing was written and the
            // caller can retry with more space. Bytes past it may already be overwritten, and
            // exceptions other than overflow propagate without this rewind.
            destination.position(original);
            return false;
        }
    }

    /**
     * Implementation of the serialisation logic.
     * <p>
     * Write the provided {@code value} to the {@code destination}
     * {@link ByteBuffer}. The {@link ByteBuffer} should be left in a position that
     * is after the written value. If the value cannot be written because there is
     * insufficient space in the destination, a {@link BufferOverflowException}
     * should be thrown.
     * </p>
     * @param destination A {@link ByteBuffer} to write to
     * @param value The value to write
     *
     * @throws BufferOverflowException if there is insufficient space in the
     * {@code destination} to serialise the value
     */
    protected abstract void doWrite(ByteBuffer destination, T value) throws BufferOverflowException;
}
