/*
 * Configures the thread-safe buffer pool base for client use, reading per-thread initial and
 * maximum buffer counts and a shared maximum from system properties, with defaults of 1, 1 and
 * 128; Integer.getInteger uses those defaults when a property is absent or not a number.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import javax.annotation.PreDestroy;

import net.jcip.annotations.ThreadSafe;

/**
 * Minimal byte buffer pooling for a client of Diffusion.
 */
@ThreadSafe
public final class ClientByteBufferPoolImpl extends ThreadSafeBufferPool {

    private static final int PER_THREAD_INITIAL = Integer.getInteger("diffusion.buffers.thread.initial", 1);
    private static final int PER_THREAD_MAXIMUM = Integer.getInteger("diffusion.buffers.thread.maximum", 1);
    private static final int SHARED_MAXIMUM = Integer.getInteger("diffusion.buffers.shared.maximum", 128);

    /**
     * Constructor.
     */
    public ClientByteBufferPoolImpl() {
        super(PER_THREAD_INITIAL, PER_THREAD_MAXIMUM, SHARED_MAXIMUM, 0, "ClientBufferPool");
    }

    /**
     * Release the resources.
     */
    @PreDestroy
    public void onShutdown() {
        // Frees pooled buffers when the container calls this PreDestroy hook.
        destroy();
    }
}
