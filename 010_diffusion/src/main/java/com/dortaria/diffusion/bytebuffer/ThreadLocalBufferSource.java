package com.dortaria.diffusion.bytebuffer;

import java.nio.ByteBuffer;

/**
 * Interface for producing {@link ThreadLocal thread local} {@link ByteBuffer byte buffers} using different
 * allocation methods (such as {@link ByteBuffer#allocate(int) heap buffers} or
 * {@link ByteBuffer#allocateDirect(int) direct buffers}).
 *
 */
public interface ThreadLocalBufferSource {

    /**
     * Retrieve a {@link ThreadLocal thread local instance} of a {@link ByteBuffer}.
     *
     * @param typeKey an arbitrary key which identifies the instance type. A good convention
     *  would be to use the name of the class, such as "MyClass".
     * @param size the size of the buffer
     * @return a {@link ThreadLocal thread local instance} of a {@link ByteBuffer}
     */
    ThreadLocal<ByteBuffer> getInstance(String typeKey, int size);
}
