package com.dortaria.diffusion.utils.bytebuffer;

/**
 * A {@link DirectByteBufferPool} that accounts for its buffers and can be
 * destroyed.
 */
public interface ManagedByteBufferPool extends DirectByteBufferPool {

    /**
     * Free the buffers held by the pool.
     */
    void destroy();

    /**
     * @return the accounting of the buffers allocated and freed by the pool
     */
    Statistics statistics();
}
