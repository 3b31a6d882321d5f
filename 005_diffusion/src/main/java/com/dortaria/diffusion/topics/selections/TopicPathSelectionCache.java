package com.dortaria.diffusion.topics.selections;

import com.carrotsearch.hppc.ObjectByteMap;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SelectionCache} instance for a single topic path. The returned results
 * are cached based on equality of the TopicSelections and of the selectors.
 * <p>
 * Cumulative hit ratios are logged at trace level when the cache is reset.
 */
@NotThreadSafe
public final class TopicPathSelectionCache implements SelectionCache {
    /**
     * Both maps store a byte per key, 1 for selects and -1 for does not select, so a lookup result
     * is read as r >= 0. Keys are matched by equals and hashCode, so equal selections or selectors
     * share one entry.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TopicPathSelectionCache.class);

    private final ObjectByteMap<TopicSelections> selectionsCache;
    private final ObjectByteMap<TopicSelector> selectorCache;
    private String path;
    private long selectionsSelects;
    private long selectionsMisses;
    private long selectorSelects;
    private long selectorMisses;

    /*
     * Creates a cache whose hash maps use a low load factor.
     */
    public TopicPathSelectionCache() {
        // A load factor of 0.2 keeps the tables sparse, trading memory for fewer collisions on
        // lookup.
        this(0.2f);
    }

    private TopicPathSelectionCache(float loadFactor) {
        //noinspection unchecked
        selectionsCache = HPPCFactory.createObjectByteMap(16, loadFactor);
        selectorCache = HPPCFactory.createObjectByteMap(16, loadFactor);
    }

    /*
     * Whether the topic selections selects a path. This method will cache the results for future invocations
     * of the same path.
     */
    @Override
    public boolean selects(
        TopicSelections selections,
        String topicPath,
        SelectsFunction notFound) {
        verify(topicPath);

        // cached values are 1 for selects and -1 for does not select
        int cachedIndex = selectionsCache.indexOf(selections);

        // Counted before the lookup, so every call is one select; hits are derived later as
        // selects minus misses.
        selectionsSelects += 1;

        if (cachedIndex >= 0) {
            byte r = selectionsCache.indexGet(cachedIndex);
            return r >= 0;
        }

        selectionsMisses += 1;
        boolean result = notFound.apply(this, topicPath);
        // The negative index from indexOf is only valid if selectionsCache is unchanged in
        // between. notFound receives this cache, so it may call confirmSelects, which touches only
        // selectorCache, but it must not insert into selectionsCache.
        selectionsCache.indexInsert(cachedIndex, selections, toByte(result));
        return result;
    }

    @Override
    public boolean confirmSelects(
        InternalTopicSelector selector,
        String topicPath) {
        verify(topicPath);

        int cachedIndex = selectorCache.indexOf(selector);

        selectorSelects += 1;

        if (cachedIndex >= 0) {
            byte r = selectorCache.indexGet(cachedIndex);
            return r >= 0;
        }

        selectorMisses += 1;
        boolean result = selector.confirmSelects(topicPath);
        selectorCache.indexInsert(cachedIndex, selector, toByte(result));
        return result;
    }

    private static byte toByte(boolean result) {
        return (byte) (result ? 1 : -1);
    }

    /**
     * The first call after construction or reset binds the cache to that path. A call for any
     * other path throws until reset.
     */
    private void verify(String topicPath) {
        if (path == null) {
            path = topicPath;
        }
        else if (!path.equals(topicPath)) {
            throw new IllegalStateException(
               "cache for '" + path + "' was invoked for '" + topicPath + "'");
        }
    }

    @Override
    public void reset() {
        // Logged before clearing. The counters are never reset, so the logged ratios are
        // cumulative across paths.
        LOG.trace("{}", this);
        selectionsCache.clear();
        selectorCache.clear();
        path = null;
    }

    @Override
    public String toString() {
        long hitSelections = selectionsSelects - selectionsMisses;
        long hitSelectors = selectorSelects - selectorMisses;
        return String.format("%s: last path=%s; cumulative hit ratios=%d/%d selections,%d/%d selectors",
            super.toString(), path, hitSelections, selectionsSelects, hitSelectors, selectorSelects);
    }
}
