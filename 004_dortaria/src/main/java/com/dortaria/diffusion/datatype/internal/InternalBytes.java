package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * Internal API for performance-sensitive access to internals of the object. These details must not leak to the {@link Bytes}
 * interface exposed publicy, and so these returned values must be used with care because violations will cause
 * harmful side effects!
 *
 * Even if you are coding against these interfaces you must defensively copy to prevent accidental side
 * effects caused by mutable byte arrays.
 *
 */
public interface InternalBytes extends Bytes {
    /**
     * Obtain the underlying byte array
     *
     * <strong>WARNING: THIS IS ONLY EXPOSED FOR PERFORMANCE REASONS AND MUST NOT BE USED TO MUTATE THE OBJECT</strong>
     *
     * @return the byte array that serves as the repository for this data. No copy is made.
     */
    byte[] bytes();

    /**
     * @return the offset at which data can be found within {@link #bytes()} (inclusive)
     */
    int offset();

    /**
     * Tests for equality of the content of this object with a byte array.
     *
     * @param otherBytes the byte array
     * @param otherOffset the offset to the first byte in {@code otherBytes}
     * @param otherLength the number of bytes in {@code otherBytes}
     * @return true if this is identical to the range of bytes specified
     */
    boolean equalBytes(byte[] otherBytes, int otherOffset, int otherLength);
}
