package com.dortaria.diffusion.nio.buffers;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Class used to cache {@link ByteBuffer}s.
 * 
 */
public class ByteBufferCache {

    /**
     * Time (in millis) that {@link ByteBuffer}s will be cached for
     */
    private long theRetention = 0;

    /**
     * Minimum number of {@link ByteBuffer}s to keep
     */
    private int theCoreSize = 0;

    /**
     * The cached entries
     */
    private LinkedList<ByteBufferCacheEntry> theEntries =
            new LinkedList<ByteBufferCacheEntry>();

    /**
     * Set the maximum time that entries will be kept for
     * 
     * @param retention time in millis
     */
    void setRetention(long retention) {
        // Zero or less disables tidy() altogether.
        theRetention = retention;
    }

    /**
     * Set the minimum number of entries to keep. Any entries over this
     * limit will be discarded by the tidy task
     * 
     * @param coreSize minimum number of entries to keep
     */
    void setCoreSize(int coreSize) {
        theCoreSize = coreSize;
    }

    /**
     * Add a {@link ByteBuffer} to the cache
     * 
     * @param buffer to add
     */
    synchronized void put(ByteBuffer buffer) {
        // Entries are appended at the tail, so the head is always the oldest. tidy() relies on
        // this order.
        theEntries.offer(new ByteBufferCacheEntry(buffer));
    }

    /**
     * Get a {@link ByteBuffer} from the cache
     * 
     * @return {@link ByteBuffer} or <b>null</b> if none
     */
    synchronized ByteBuffer get() {
        ByteBufferCacheEntry entry = theEntries.poll();
        if (entry != null) {
            ByteBuffer buffer = entry.getBuffer();
            // Clear resets position and limit only. The previous contents are not zeroed.
            buffer.clear();
            return buffer;
        }
        return null;
    }

    /**
     * @return the number of entries currently in the cache
     */
    int size() {
        return theEntries.size();
    }

    /**
     * Remove all entries in the cache
     * @return the number cleared
     */
    synchronized int clear() {
        int size = theEntries.size();
        theEntries.clear();
        return size;
    }
    
    /**
     * Discard old entries from the cache.
     * @return number of entries discarded
     */
    int tidy() {
        int tidied = 0;
        if (theRetention > 0) {
            synchronized (this) {
                // Stops at the first entry not yet expired, because later entries are newer. It
                // never goes below the core size. For example, core size 2 with 5 expired entries
                // removes 3.
                while (theEntries.size() > theCoreSize
                        && theEntries.getFirst().isOlderThan(theRetention)) {
                    theEntries.removeFirst();
                    ++tidied;
                }
            }
        }
        return tidied;
    }
}
