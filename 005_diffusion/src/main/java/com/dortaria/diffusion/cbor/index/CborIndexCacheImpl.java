/*
 * Keeps an LRU cache that maps CBOR byte objects, matched by reference identity, to their built
 * indexes. An identity map finds entries, and a doubly linked list of the same entries records
 * recency, with the most recently used entry at the head and the eviction candidate at the tail.
 * All map and list changes happen while holding this object's monitor. Index building and the
 * mapping function run outside it, so two threads may build the same index, and the first
 * putIfAbsent's entry is the one kept. Only get moves a hit to the head; getClone and
 * computeIfPresent leave the order unchanged.
 */
package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A cache to facilitate re-use of CBOR indexes.  This makes a trade-off between
 * heap occupancy and CPU utilization by caching and sharing indexes with an
 * LRU eviction policy.
 */
@ThreadSafe
public final class CborIndexCacheImpl implements CborIndexCache {
    /**
     * The limit is read through ConfigurationUtils from the diffusion.cbor.index.cache.size
     * property, with 100 as the given default.
     */
    private static final int DEFAULT_CACHE_SIZE =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.cbor.index.cache.size", 100);

    /**
     * Cache limit
     */
    private final int theCacheLimit;


    /**
     * The map allows identity-based comparison.
     */
    @SuppressWarnings("squid:S1149")
    @GuardedBy("this")
    private final Map<IBytes, CacheEntry> theMap;

    /**
     * The head of the linked list
     */
    @GuardedBy("this")
    private CacheEntry theHead;

    /**
     * The tail of the linked list
     */
    @GuardedBy("this")
    private CacheEntry theTail;

    /**
     * Constructor using the default cache size.
     */
    @SuppressWarnings("squid:S1149")
    public CborIndexCacheImpl() {
        this(DEFAULT_CACHE_SIZE);
    }

    /**
     * Package-private constructor allowing the cache size to be set.
     *
     * @param cacheSize the maximum size of the cache.
     */
    @SuppressWarnings("squid:S1149")
    CborIndexCacheImpl(int cacheSize) {
        theCacheLimit = cacheSize;
        // IdentityHashMap compares keys with == rather than equals, so two IBytes with equal
        // content but different references get separate entries.
        theMap = new IdentityHashMap<>(DEFAULT_CACHE_SIZE + 1);
    }

    @SuppressWarnings("squid:S2446")
    @Override
    public CborIndex get(IBytes cbor) throws IOException {
        synchronized (this) {
            CacheEntry cacheEntry = theMap.get(cbor);
            if (cacheEntry != null) {
                // A hit on the head needs no relinking; any other hit is unlinked from its
                // neighbours and pushed to the front.
                if (cacheEntry != theHead) {
                    // previous is non-null here because only the head entry has a null previous.
                    cacheEntry.previous.next = cacheEntry.next;
                    if (cacheEntry.next != null) {
                        cacheEntry.next.previous = cacheEntry.previous;
                    } else {
                        // If the entry was the tail, its predecessor becomes the new tail.
                        theTail = cacheEntry.previous;
                    }
                    cacheEntry.previous = null;
                    cacheEntry.next = theHead;
                    theHead.previous = cacheEntry;
                    theHead = cacheEntry;
                }
                return cacheEntry.index;
            }
        }
        // Building happens outside the lock so slow indexing does not block other callers; if
        // another thread caches the same bytes first, this call still returns its own index.
        CborIndex index = CborIndex.buildIndex(cbor);
        putIfAbsent(cbor, index);
        return index;
    }

    @Override
    public CborIndex getClone(IBytes cbor) throws IOException {
        CacheEntry cacheEntry;
        synchronized (this) {
            cacheEntry = theMap.get(cbor);
        }
        if (cacheEntry == null) {
            return CborIndex.buildIndex(cbor);
        }
        // A copy is returned so the caller can change it without touching the shared cached index;
        // a miss builds a fresh index without caching it.
        return CborIndex.cloneIndex(cacheEntry.index);
    }

    @SuppressWarnings("squid:S2446")
    @Override
    public CborIndex computeIfPresent(IBytes oldCbor, IBytes newCbor, UnaryOperator<CborIndex> mappingFunction) {
        CacheEntry oldCacheEntry;
        synchronized (this) {
            oldCacheEntry = theMap.get(oldCbor);
            if (oldCacheEntry == null) {
                return null;
            }
            // If the new bytes are already cached, their index is returned and the mapping
            // function is skipped.
            CacheEntry newCacheEntry = theMap.get(newCbor);
            if (newCacheEntry != null) {
                return newCacheEntry.index;
            }
        }

        // The function runs outside the lock and receives the cached old index itself, not a
        // clone.
        CborIndex modified = mappingFunction.apply(oldCacheEntry.index);
        if (modified == null) {
            return null;
        }

        putIfAbsent(newCbor, modified);
        return modified;
    }

    @SuppressWarnings("squid:S2446")
    @Override
    public synchronized CborIndex putIfAbsent(IBytes cbor, CborIndex index) {
        // The new entry is linked in front of the current head before the map insert; if the key
        // is already present, this entry is simply discarded.
        CacheEntry newCacheEntry = new CacheEntry(cbor, index, theHead);
        CacheEntry cacheEntry = theMap.putIfAbsent(cbor, newCacheEntry);
        if (cacheEntry == null) {
            if (theHead != null) {
                theHead.previous = newCacheEntry;
            }
            theHead = newCacheEntry;
            if (theTail == null) {
                theTail = newCacheEntry;
            }

            // Insertion can push the map one past the limit, and the tail, the least recently used
            // entry, is then removed from both map and list. Example: with a limit of 2 and
            // entries B (head), A (tail), inserting C gives C, B, A with size 3, so A is evicted
            // and B becomes the tail.
            if (theMap.size() > theCacheLimit) {
                theMap.remove(theTail.value);
                theTail = theTail.previous;
                theTail.next = null;
            }
            return null;
        } else {
            // An existing entry's index is returned, and its place in the recency order is left
            // unchanged.
            return cacheEntry.index;
        }
    }

    /**
     * One node serves both the map and the recency list; value is kept so eviction can remove the
     * tail's key from the map.
     */
    private static final class CacheEntry {
        private final IBytes value;
        private final CborIndex index;

        // Linked list
        private CacheEntry previous;
        private CacheEntry next;

        private CacheEntry(IBytes value, CborIndex index, CacheEntry next) {
            this.value = value;
            this.index = index;
            this.previous = null;
            this.next = next;
        }
    }
}
