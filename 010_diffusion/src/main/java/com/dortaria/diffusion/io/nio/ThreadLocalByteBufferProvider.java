package com.dortaria.diffusion.io.nio;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Byte Buffer provider that creates ByteBuffers of a custom size and pools
 * them in threadLocals.
 */

@ThreadSafe
public final class ThreadLocalByteBufferProvider implements ByteBufferProvider {

    /**
     * The size of the byte buffer pool
     */
    private final int poolSize;

    private final int bufferSize;

    private static final Logger LOG = LoggerFactory
        .getLogger(ThreadLocalByteBufferProvider.class);

    private final ThreadLocal<ByteBufferPool> bufferPool;

    /**
     * Constructor
     * 
     * @param byteBufferSize the size of each byte buffer provided
     */
    public ThreadLocalByteBufferProvider(int byteBufferSize) {
        this.bufferSize = byteBufferSize;
        // The pool size comes from the system property diffusion.byteBufferPoolSize, default 16.
        // It is read once per provider.
        this.poolSize = Integer.getInteger("diffusion.byteBufferPoolSize", 16);
         
        this.bufferPool = new ThreadLocal<ByteBufferPool>() ;
    }

    @Override
    public ByteBuffer provide() {
        // Each thread lazily gets its own pool, preallocating poolSize buffers on first use. A
        // pool is touched only by its own thread, so no locking is needed.
        ByteBufferPool pool = bufferPool.get();
        if (pool == null) {
            pool = new ByteBufferPool(poolSize, bufferSize);
            bufferPool.set(pool);
        }
        
        return pool.provide();
    }

    @Override
    public void release(ByteBuffer buffer) {
        // Cleared so the next provide hands it out with position 0 and limit at capacity. A buffer
        // released on a thread that never called provide has no pool and is simply dropped.
        buffer.clear();
        ByteBufferPool pool = bufferPool.get();
        if (pool != null) {
            pool.release(buffer);
        }
    }

    /**
     * @return the number of pooled buffers for the current thread, or -1 if
     *         the current thread has no pool
     */
    
    int getPoolSize() {
        ByteBufferPool pool = bufferPool.get();
        if(pool == null){
            return -1;
        }
        // This counts idle buffers currently pooled, not the configured pool size.
        return pool.deque.size();
    }

    private static final class ByteBufferPool {
        private ArrayDeque<ByteBuffer> deque;
        private final int bufferSize;

        private final int poolSize;

        /**
         * Constructor
         * @param cacheSize
         * @param bufferSize
         */
        private ByteBufferPool(int cacheSize, int bufferSize) {
            deque = new ArrayDeque<>(cacheSize);
            // preallocate
            for (int i = 0; i < cacheSize; i++) {
                deque.add(ByteBuffer.allocate(bufferSize));
            }
            this.bufferSize = bufferSize;
            this.poolSize = cacheSize;
        }

        private void release(ByteBuffer buffer) {
            // Up to twice the preallocated count is kept; with the default 16, at most 32 idle
            // buffers. Extra releases are dropped.
            if (deque.size() < this.poolSize * 2) {
                // Push and poll both work at the head, so the most recently released buffer is
                // handed out first.
                deque.push(buffer);
            }
        }

        /**
         * @return a pooled buffer, or a newly allocated one if the pool is empty
         */

        private ByteBuffer provide() {
            try {
                ByteBuffer buffer = deque.poll();
                if (buffer != null) {
                    return buffer;
                } else {
                    // An empty pool never blocks or fails; it allocates a fresh buffer instead.
                    return ByteBuffer.allocate(bufferSize);
                }
            } finally {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{} {}", "ByteBufferPool [deque=" + deque
                        + "]", this);
                }
            }
        }
    }
}
