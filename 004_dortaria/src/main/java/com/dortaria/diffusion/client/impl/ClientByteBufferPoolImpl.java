/*
 * Configures the shared thread-safe buffer pool for clients, taking its pool sizes from system
 * properties and passing the configured maximum message size to the superclass.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import net.jcip.annotations.ThreadSafe;

/**
 * Client buffer pool extending {@link ThreadSafeBufferPool}.
 */
@ThreadSafe
public final class ClientByteBufferPoolImpl extends ThreadSafeBufferPool {
    /**
     * Read once when the class loads; Integer.getInteger falls back to the default when the
     * property is unset or not a valid integer, so with nothing set this is 1.
     */
    private static final int PER_THREAD_INITIAL = Integer.getInteger("diffusion.buffers.thread.initial", 1);
    private static final int PER_THREAD_MAXIMUM = Integer.getInteger("diffusion.buffers.thread.maximum", 1);
    private static final int SHARED_MAXIMUM = Integer.getInteger("diffusion.buffers.shared.maximum", 128);

    /**
     * Constructor.
     *
     * @param config {@link RootConfig}
     */
    public ClientByteBufferPoolImpl(RootConfig config) {
        super(
            PER_THREAD_INITIAL,
            PER_THREAD_MAXIMUM,
            SHARED_MAXIMUM,
            config.getMaximumMessageSize(),
            "ClientBufferPool");
    }

}
