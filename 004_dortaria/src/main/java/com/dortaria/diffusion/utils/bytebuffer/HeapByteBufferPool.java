package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * A {@link ByteBufferPool} that always returns heap buffers (i.e. not direct).
 */
public enum HeapByteBufferPool implements ByteBufferPool {

    /**
     * The singleton instance.
     */
    INSTANCE;

    @Override
    public ByteBuffer provide(int minimumCapacity) {
        // A new buffer of exactly the requested size is allocated on every call; nothing is
        // reused.
        return ByteBuffer.allocate(minimumCapacity);
    }

    @Override
    public void release(ByteBuffer buffer) {
        // Nothing is retained. With assertions enabled, releasing a direct buffer fails here.
        assert !buffer.isDirect() : buffer;
    }
}
