package com.dortaria.diffusion.api.internal.conflation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a message merger and caches the result of previous calls on a
 * per-thread basis, in order to avoid duplicate calls to the underlying
 * merger for any given input. Thread locals are used so that the cache can
 * be accessed without synchronisation.
 */
public class CachingMessageMerger implements MessageMerger {
    
    /**
     * The maximum number of new messages for which merge results are cached
     * per thread.
     */
    private static final int MERGE_NEW_RECENT_CACHE_SIZE = 100;
    
    /**
     * The maximum number of current messages for which merge results are
     * cached for any one new message.
     */
    private static final int MERGE_CURRENT_RECENT_CACHE_SIZE = 10000;

    /**
     * Simple implementation of an LRU-style cache that discards the eldest
     * entry once the maximum number of entries is exceeded.
     */
    private static final class RecentCache<K, V> extends LinkedHashMap<K, V> {
        /**
         * The maximum number of entries to keep.
         */
        private final int maxEntries;
        
        /**
         * No access order is requested, so entries are evicted in insertion order and reads do not
         * refresh them.
         */
        public RecentCache(int maxEntries) {
            super(10);
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Called after each put. For example, with a limit of 100 the 101st insert drops the
            // earliest entry, so the size never exceeds the limit.
            return size() > maxEntries;
        }
    }
    
    /**
     * Simple record to hold the result of the merge operation, so that a
     * <code>null</code> result can also be cached.
     * 
     * This class is immutable.
     */
    private static final class MergeResult {
        /**
         * May be null, which is why a missing wrapper, not a null result, means "not cached".
         */
        private final TopicMessage result;

        public MergeResult(TopicMessage mergeResult) {
            this.result = mergeResult;
        }
    }
    
    /**
     * Cache the results of previous merges for the current thread.
     * 
     * The data structure is a nested two level structure: results are first
     * keyed on the new message, then on the current message. This saves
     * creating a composite key object each time the cache is checked.
     */
    private final ThreadLocal<Map<TopicMessage, Map<TopicMessage, MergeResult>>> threadLocalMergeCache
    = new ThreadLocal<Map<TopicMessage, Map<TopicMessage, MergeResult>>>() {
        /**
         * Create a new cache per thread. This is lazy.
         */
        @Override
        protected Map<TopicMessage, Map<TopicMessage, MergeResult>> initialValue() {
            // Up to 100 new messages per thread, each with up to 10000 current messages, which is
            // at most 1,000,000 cached results per thread.
            return new RecentCache<TopicMessage, Map<TopicMessage, MergeResult>>(MERGE_NEW_RECENT_CACHE_SIZE);
        }
    };

    /**
     * Create a caching message merger.
     * @param merger The underlying merger. Must not be null.
     */
    public CachingMessageMerger(final MessageMerger merger) {
        // Fails at construction rather than on the first merge.
        if (merger==null) {
            throw new IllegalArgumentException("Not allowed to have a null merger");
        }
        this.merger =merger;
    }
    
    /**
     * The merger being called - to get the result if nothing found in the cache.
     */
    private final MessageMerger merger;
    
    @Override
    public TopicMessage merge(TopicMessage currentMessage, TopicMessage newMessage) 
    throws APIException {
        // The map belongs to the calling thread, so it is read and changed here without
        // synchronisation.
        final Map<TopicMessage, Map<TopicMessage, MergeResult>> cache = threadLocalMergeCache.get();
        MergeResult mergeResult;
        Map<TopicMessage, MergeResult> mergeResultsForNew = cache.get(newMessage);
        if (mergeResultsForNew!=null) {
            //We need to check the result for this merger for 
            //the (newMessage, currentMessage) pair.
            //We return the same result. Some of the mergers may generate time specific update messages
            //but that's better than duplicating update messages.
            mergeResult = mergeResultsForNew.get(currentMessage);
            // A non-null wrapper means a cached result, even when the wrapped message is null.
            if (mergeResult!=null) {
                return mergeResult.result;
            }
        } else {
            //Create new.
            mergeResultsForNew = new RecentCache<TopicMessage,MergeResult>(MERGE_CURRENT_RECENT_CACHE_SIZE);
            // The inner cache is stored before the merger runs, so it stays, empty, if the merger
            // throws.
            cache.put(newMessage, mergeResultsForNew);
        }
        //Haven't found in the cache. Need to call the merger and wrap the result
        final TopicMessage message = merger.merge(currentMessage, newMessage);
        
        //Lock the message for further changes
        if (message != null) {
            // The result must be a MessageImpl. Locking stops later changes to a message that is
            // handed back to every caller of the same pair.
            MessageImpl mi = (MessageImpl)message;
            mi.setLocked(true);
        }
        mergeResult = new MergeResult(message);
        // Cached only after a successful merge, so a merger that throws is called again for the
        // same pair next time. Lookups use TopicMessage equals and hashCode.
        mergeResultsForNew.put(currentMessage, mergeResult);
        return message;
    }

    /**
     * Return the description of the underlying merger.
     */
    @Override
    public String toString() {
        return merger.toString();
    }

}
