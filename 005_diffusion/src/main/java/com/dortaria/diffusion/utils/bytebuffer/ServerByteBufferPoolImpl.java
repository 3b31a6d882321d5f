/*
 * Hands out pooled byte buffers whose sizes and limits come from system properties, and can
 * optionally track each buffer that has not been given back. When ALLOCATION_TRACING is on,
 * provide records the caller's stack under the buffer and release removes that record. Dispose
 * logs any records still held, then destroys the pool.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server implementation of a ByteBufferPool.
 */
@ThreadSafe
public final class ServerByteBufferPoolImpl extends ThreadSafeBufferPool implements Disposable {
    /** Per-thread buffer pool initial size. */
    private static final int PER_THREAD_INITIAL =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.initial", 4);

    /** Per-thread maximum buffers. */
    private static final int PER_THREAD_MAXIMUM =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.maximum", 32);

    /**
     * Minimum number of bytes in a buffer of this pool.
     */
    private static final int MINIMUM_BUFFER_CAPACITY =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.minimum_size", 1024);


    public ServerByteBufferPoolImpl() {
        super(
                PER_THREAD_INITIAL,
                PER_THREAD_MAXIMUM,
                PER_THREAD_MAXIMUM_CAPACITY,
                SHARED_MAXIMUM,
                MINIMUM_BUFFER_CAPACITY,
                "ServerBufferPool");
    }

    @Override
    public void dispose() {
        if (ALLOCATION_TRACING) {
            // Iterating a synchronized map's view requires holding its lock, or concurrent provide
            // and release calls could break the loop.
            synchronized (stacks) {
                for (Throwable e : stacks.values()) {
                    LOG.warn("Unreleased allocation", e);
                }
            }
        }
        this.destroy();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServerByteBufferPoolImpl.class);

    /**
     * Identity keys are needed because ByteBuffer.equals compares remaining contents, so two
     * distinct buffers with equal bytes would collide. The map is null when tracing is off and is
     * only touched under the flag.
     */
    private final Map<ByteBuffer, Throwable> stacks = ALLOCATION_TRACING ?
        Collections.synchronizedMap(new IdentityHashMap<ByteBuffer, Throwable>()) :
        null;

    @Override
    public ByteBuffer provide(int capacity) {
        ByteBuffer buff = super.provide(capacity);
        if (ALLOCATION_TRACING) {
            // The captured stack shows where the buffer was taken, and dispose logs it if the
            // buffer is never released.
            stacks.put(buff, new Throwable().fillInStackTrace());
        }
        return buff;
    }

    @Override
    public void release(ByteBuffer buffer) {
        // A missing record only warns for direct buffers, and the buffer is released either way.
        if (ALLOCATION_TRACING && stacks.remove(buffer) == null) {
            if (buffer.isDirect()) {
                LOG.warn("Could not find allocation for {}", buffer);
            }
        }
        super.release(buffer);
    }
}
