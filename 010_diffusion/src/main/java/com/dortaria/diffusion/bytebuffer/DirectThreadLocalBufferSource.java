/*
 * Hands out one shared ThreadLocal per type key and size pair. In each thread its value is a
 * direct ByteBuffer of that size, allocated on that thread's first get.
 */
package com.dortaria.diffusion.bytebuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Stores thread local {@link ByteBuffer byte buffers}, each specialized by size
 * and type.
 *
 */
@ThreadSafe
public final class DirectThreadLocalBufferSource implements ThreadLocalBufferSource {

    private static final ConcurrentMap<String, ThreadLocal<ByteBuffer>> INSTANCES =
        new ConcurrentHashMap<String, ThreadLocal<ByteBuffer>>();

    @Override
    public ThreadLocal<ByteBuffer> getInstance(String typeKey, int size) {
        // For example, "MyClass" with size 64 gives the key "MyClass:64".
        String key = typeKey + ":" + size;
        ThreadLocal<ByteBuffer> newInstance = new TL(size);
        // putIfAbsent makes concurrent callers with the same key agree on one ThreadLocal, and a
        // losing caller's new instance is dropped unused.
        ThreadLocal<ByteBuffer> existing = INSTANCES.putIfAbsent(key, newInstance);
        return existing == null ? newInstance : existing;
    }

    private static final class TL extends ThreadLocal<ByteBuffer> {

        private final int size;

        private TL(int size) {
            this.size = size;
        }

        /** {@inheritDoc} */
        @Override
        protected ByteBuffer initialValue() {
            return ByteBuffer.allocateDirect(size);
        }
    }
}
