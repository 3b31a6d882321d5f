package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.api.buffers.BufferType;

import java.nio.ByteBuffer;

/**
 * Enumeration for the type of {@link ByteBuffer} provided by the {@link ByteBufferPool}s.
 * 
 * @see ByteBufferPool
 * 
 */
public enum ByteBufferType {

    /**
     * {@link ByteBuffer} allocated using native memory.
     */
    DIRECT {

        /**
         * @see com.dortaria.diffusion.nio.buffers.ByteBufferType#createBuffer(int)
         */
        @Override
        ByteBuffer createBuffer(int size) {
            // Direct buffers live outside the Java heap. They cost more to allocate, which is why
            // pools reuse them.
            return ByteBuffer.allocateDirect(size);
        }

    },

    /**
     * {@link ByteBuffer} based on a byte array.
     */
    HEAP {

        /**
         * @see com.dortaria.diffusion.nio.buffers.ByteBufferType#createBuffer(int)
         */
        @Override
        ByteBuffer createBuffer(int size) {
            return ByteBuffer.allocate(size);
        }

    };

    abstract ByteBuffer createBuffer(int size);

    BufferType getType() {
        // Every constant other than DIRECT reports HEAP.
        if (this == DIRECT) {
            return BufferType.DIRECT;
        }

        return BufferType.HEAP;
    }

    static ByteBufferType forType(BufferType type) {
        // Anything other than DIRECT, including null, maps to HEAP.
        if (type == BufferType.DIRECT) {
            return DIRECT;
        }

        return HEAP;
    }

}
