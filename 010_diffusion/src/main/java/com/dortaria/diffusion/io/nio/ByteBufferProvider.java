package com.dortaria.diffusion.io.nio;

import java.nio.ByteBuffer;

/**
 * Implemented by classes that can provide java.nio.ByteBuffer instances
 */
public interface ByteBufferProvider {

    /**
     * Called when a ByteBuffer is required
     *
     * @return a ByteBuffer
     */
    ByteBuffer provide();

    /**
     * Called when a ByteBuffer instance is no longer required
     *
     * @param byteBuffer the ByteBuffer instance to return to the pool
     */
    void release(ByteBuffer byteBuffer);
}
