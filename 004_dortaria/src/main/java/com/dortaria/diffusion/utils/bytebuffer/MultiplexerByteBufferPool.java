package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Byte buffer pool configured for a multiplexer.
 */
@NotThreadSafe
public final class MultiplexerByteBufferPool extends ByteBufferPoolImpl implements ByteBufferPool {

    public MultiplexerByteBufferPool() {
        // Uses the defaults of no pre-allocation and unlimited buffers per slot; only the name
        // differs.
        super(BUFFER_POOL_DEFAULTS.name("MultiplexerBufferPool"));
    }

    @Override
    public ByteBuffer provideDirect(int minimumRequired) {
        return provide(minimumRequired);
    }

    @Override
    public ByteBuffer provideHeap(int minimumRequired) {
        // Heap buffers are not pooled: release leaves them to the garbage collector.
        return ByteBuffer.allocate(minimumRequired);
    }
}
