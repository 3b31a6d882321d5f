package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * Provides an API for provisioning and release of direct {@link ByteBuffer}s.
 */
public interface DirectByteBufferPool {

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
}
