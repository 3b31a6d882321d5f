package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * Provides an API for provisioning and release of direct {@link ByteBuffer}s.
 * As a {@link ByteBufferPool} it provides its own buffers as direct ones, and
 * unpooled heap buffers, which release leaves to the garbage collector.
 */
public interface DirectByteBufferPool extends ByteBufferPool {

    /**
     * Provide a {@link ByteBuffer} that is at least the capacity provided.
     *
     * @param minimumCapacity
     *            minimumCapacity.
     * @return the provisioned {@link ByteBuffer}.
     */
    ByteBuffer provide(int minimumCapacity);

    /**
     * Release the given {@link ByteBuffer} back to this pool.
     *
     * @param buffer
     *            buffer.
     */
    void release(ByteBuffer buffer);

    @Override
    default ByteBuffer provideDirect(int minimumRequired) {
        return provide(minimumRequired);
    }

    @Override
    default ByteBuffer provideHeap(int minimumRequired) {
        return ByteBuffer.allocate(minimumRequired);
    }
}
