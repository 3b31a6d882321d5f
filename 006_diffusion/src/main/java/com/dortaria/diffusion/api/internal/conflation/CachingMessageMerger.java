package com.dortaria.diffusion.api.internal.conflation;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message merger that keeps a cache of merge results, keyed by the
 * <em>new</em> and then the <em>current</em> message, for the current thread,
 * so that a repeated <em>current</em> - <em>new</em> tuple is merged only once.
 */
public class CachingMessageMerger implements MessageMerger {

    /**
     * Uses LinkedHashMap's default insertion order, because super(10) only sets the initial
     * capacity. Eviction therefore drops the entry inserted first, and a get does not refresh an
     * entry's position.
     */
    private static final class RecentCache<K, V> extends LinkedHashMap<K, V> {
        private final int maxEntries;

        public RecentCache(int maxEntries) {
            super(10);
            this.maxEntries = maxEntries;

        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Runs after each put. A cache with limit 100 holds at most 100 entries, because the
            // 101st insert evicts the oldest one.
            return size() > maxEntries;
        }
    }

    /**
     * This wrapper lets a null merge result be cached and told apart from a cache miss, where get
     * returns null.
     */
    private static final class MergeResult {
        private final TopicMessage result;

        public MergeResult(TopicMessage mergeResult) {
            this.result = mergeResult;
        }
    }

    private static final int MERGE_CURRENT_RECENT_CACHE_SIZE = 10000;
    private static final int MERGE_NEW_RECENT_CACHE_SIZE = 100;

    /**
     * We want to be able to cache merge calls based on the merge inputs
     * for each thread.
     * <p>
     * Our thread local cache will grow up to
     * <em>cache size</em> X <em>cache size</em> X size of object references
     * </p>
     */
    private final ThreadLocal<Map<TopicMessage, Map<TopicMessage, MergeResult>>> threadLocalMergeCache =
        new ThreadLocal<Map<TopicMessage, Map<TopicMessage, MergeResult>>>() {
            @Override
            protected Map<TopicMessage, Map<TopicMessage, MergeResult>>
                initialValue() {
                // The outer map holds up to 100 new messages per thread. Each has up to 10000
                // current messages, so there are at most 100 x 10000 = 1,000,000 cached results
                // per thread.
                return new RecentCache<TopicMessage, Map<TopicMessage, MergeResult>>(
                    MERGE_NEW_RECENT_CACHE_SIZE);
            }
        };

    /**
     * The merger we are wrapping to cache its <code>merge</code> calls.
     */
    private final MessageMerger merger;

    public CachingMessageMerger(MessageMerger merger) {
        if (merger == null) {
            throw new IllegalArgumentException(
                "Not allowed to have a null merger");
        }
        this.merger = merger;
    }

    public MessageMerger getMerger() {
        return this.merger;
    }

    @Override
    public TopicMessage merge(TopicMessage currentMessage,
        TopicMessage newMessage) throws APIException {

        Map<TopicMessage, Map<TopicMessage, MergeResult>> cache =
            this.threadLocalMergeCache.get();
        // Lookups use the messages' own equals and hashCode, so hits depend on how TopicMessage
        // defines equality.
        Map<TopicMessage, MergeResult> mergeResultsForNew =
            cache.get(newMessage);
        if (mergeResultsForNew != null) {
            MergeResult mergeResult = mergeResultsForNew.get(currentMessage);
            if (mergeResult != null) {
                // A cache hit returns the same message instance that earlier callers received.
                return mergeResult.result;
            }
        } else {
            mergeResultsForNew =
                new RecentCache<TopicMessage, MergeResult>(
                    MERGE_CURRENT_RECENT_CACHE_SIZE);
            cache.put(newMessage, mergeResultsForNew);
        }

        // Call delegate merger to merge these messages and lock the resulting
        // message

        TopicMessage mergeResult = getMerger().merge(currentMessage, newMessage);
        // A non-null result must be a MessageImpl or the cast throws. It is locked because the
        // same instance can be returned again from the cache.
        if (mergeResult != null) {
            ((MessageImpl) mergeResult).setLocked(true);
        }

        // Null results are cached too, so a repeated pair that merged to null skips the delegate.
        mergeResultsForNew.put(currentMessage, new MergeResult(mergeResult));

        return mergeResult;
    }
}
