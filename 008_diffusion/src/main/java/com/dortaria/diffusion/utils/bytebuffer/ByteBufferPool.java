package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * Interface implemented by ByteBuffer free lists.
 */
public interface ByteBufferPool {

    /**
     * Size work by the returned buffer's own capacity or limit, not by minimumRequired.
     */
    ByteBuffer provideDirect(int minimumRequired);

    ByteBuffer provideHeap(int minimumRequired);

    /**
     * Returns the ByteBuffer for later reuse - it is up to the implementation to decide where to return the buffer.
     *
     * @param byteBuffer the buffer to give back.
     */
    void release(ByteBuffer byteBuffer);
}
