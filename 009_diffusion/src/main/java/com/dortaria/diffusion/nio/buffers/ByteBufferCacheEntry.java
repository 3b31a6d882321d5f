package com.dortaria.diffusion.nio.buffers;

import java.nio.ByteBuffer;

/**
 * Entry in a {@link ByteBufferCache}
 * 
 */
final class ByteBufferCacheEntry {

    private ByteBuffer theBuffer;

    private long theCacheTime;

    /**
     * Constructor
     * 
     * @param buffer cached buffer
     */
    ByteBufferCacheEntry(ByteBuffer buffer) {
        theBuffer = buffer;
        // This records when the buffer entered the cache, not when it was allocated.
        theCacheTime = System.currentTimeMillis();
    }

    /**
     * @return the {@link ByteBuffer} in this entry
     */
    ByteBuffer getBuffer() {
        return theBuffer;
    }

    /**
     * @param ageInMillis
     * @return <b>true</b> if this entry is older than the specified age
     */
    boolean isOlderThan(long ageInMillis) {
        // The check is strict, so an entry exactly ageInMillis old is kept.
        return System.currentTimeMillis() - theCacheTime > ageInMillis;
    }

}
