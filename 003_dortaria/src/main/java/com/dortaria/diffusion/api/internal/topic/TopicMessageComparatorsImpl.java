package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.message.TopicMessageComparator;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for message comparison.
 *
 */
public final class TopicMessageComparatorsImpl {
    private static final Logger LOG = LoggerFactory.getLogger(TopicMessageComparatorsImpl.class);

    private TopicMessageComparator theDefaultComparator = null;

    /**
     * Kept in insertion order, so the first-added specifier that matches a topic wins. Setting an
     * existing specifier again replaces its comparator but keeps its original position.
     */
    private Map<String, ComparatorEntry> theComparators = new LinkedHashMap<String, ComparatorEntry>();
    private boolean thisHasComparators = false;

    /**
     * Holds the resolved comparator per topic name, including the default. It must be cleared
     * whenever the default or any specifier changes.
     */
    private Map<String, ComparatorCacheEntry> theComparatorCache = new HashMap<String, ComparatorCacheEntry>();

    /**
     * Get the server default TopicMessageComparator.
     * @return a TopicMessageComparator or null if there is no default comparator.
     */
    public synchronized TopicMessageComparator getDefaultComparator() {
        return theDefaultComparator;
    }

    /**
     * (Re)Set the server default TopicMessageComparator.
     *
     * @param aComparator
     */
    public synchronized void setDefaultComparator(TopicMessageComparator aComparator) {
        theDefaultComparator = aComparator;
        // this changes the default so clear complete comparator cache.
        theComparatorCache.clear();
    }

    /**
     * Get the TopicMessageComparator for a specified topic.
     * @param topicName
     * @return a TopicMessageComparator. If no non-default comparator applies for the specified topic, then the default
     *         comparator is returned, which may be null.
     */
    public synchronized TopicMessageComparator getComparator(String topicName) {
        // An optimisation: if no additional are defined (thisHasComparators is false), then do not use the cache and
        // simply return the default comparator.
        if (thisHasComparators) {
            // Checked while holding the lock, so only one thread resolves a missing name.
            // The result is reused until the next clear.
            ComparatorCacheEntry cacheEntry = theComparatorCache.get(topicName);
            // is it there?
            if (cacheEntry == null) {
                // No, so try and get the comparator, which in turn will add it to the cache.
                synchronized (this) {
                    cacheEntry = theComparatorCache.get(topicName);
                    if (cacheEntry == null) {
                        // try and find a non-default comparator.
                        TopicMessageComparator comparator = findComparator(topicName);
                        if (comparator == null) {
                            comparator = theDefaultComparator;
                        }
                        // The wrapper lets a null result be cached, which happens when no
                        // specifier matches and there is no default. A null from the map therefore
                        // always means the name is not resolved yet.
                        cacheEntry = new ComparatorCacheEntry(comparator);
                        theComparatorCache.put(topicName, cacheEntry);
                    }
                }
            }
            return cacheEntry.getComparator();
        }
        // With no specifiers the cache is skipped entirely.
        return theDefaultComparator;
    }

    /**
     * Inner helper method to do the the searching for the comparator. findComparator should only be invoked in the
     * context of getComparator, i.e. while holding the synchronized lock and if it's not in the cache.
     *
     * @param topicName
     * @return the specific topic comparator for the topic or null if no specific comparator is defined.
     */
    private synchronized TopicMessageComparator findComparator(String topicName) {
        // A linear scan that returns the first match.
        for (ComparatorEntry entry: theComparators.values()) {
            if (entry.matches(topicName)) {
                return entry.getComparator();
            }
        }
        return null;
    }

    /**
     * Add or replace a TopicMessageComparator for a topic specifier.
     *
     * @param topicSpecifier
     * @param aComparator
     * @throws TopicInvalidException
     */
    public synchronized void setComparator(String topicSpecifier, TopicMessageComparator aComparator)
        throws TopicInvalidException {
        if (topicSpecifier == null) {
            throw new TopicInvalidException("Null topic specifier");
        }
        if (aComparator == null) {
            throw new TopicInvalidException("No comparator specified");
        }
        // The selector is parsed before the map is touched. An invalid specifier throws
        // TopicInvalidException and leaves the map, flag and cache unchanged.
        ComparatorEntry entry = new ComparatorEntry(topicSpecifier, aComparator);
        theComparators.put(topicSpecifier, entry);
        thisHasComparators = true;
        theComparatorCache.clear();
        LOG.info("Topic Message Comparator set for '{}'.", topicSpecifier);
    }

    /**
     * Remove a TopicMessageComparator for a topic specifier.
     *
     * @param topicSpecifier
     * @return true if there was a comparator and it was removed, false if there was no comparator.
     */
    public synchronized boolean removeComparator(String topicSpecifier) {
        ComparatorEntry entry = theComparators.remove(topicSpecifier);
        if (entry != null) {
            // Clearing the flag when the last specifier goes puts getComparator back on the path
            // that skips the cache.
            if (theComparators.isEmpty()) {
                thisHasComparators = false;
            }
            theComparatorCache.clear();
            return true;
        }
        return false;
    }

    /**
     * Entry containing topic selector and comparator.
     */
    private class ComparatorEntry {
        private TopicSelector theSelector;
        private TopicMessageComparator theComparator;

        /**
         * Constructor.
         *
         * @param selector
         * @param comparator
         * @throws TopicInvalidException
         */
        public ComparatorEntry(String selector, TopicMessageComparator comparator) throws TopicInvalidException {
            theSelector = TopicSelector.parse(selector);

            theComparator = comparator;
        }

        /**
         * Check if the topic selector matches a topic name.
         *
         * @param topicName
         * @return true if the entry's topic selector matches the topicName. False otherwise.
         */
        private boolean matches(String topicName) {
            return theSelector.matches(topicName);
        }

        /**
         * Get the comparator for this entry for a topic.
         *
         * @return
         */
        private TopicMessageComparator getComparator() {
            return theComparator;
        }
    }

    /**
     * Entry in the comparator cache.
     */
    private class ComparatorCacheEntry {
        private TopicMessageComparator theCachedComparator = null;

        /**
         * Constructor.
         *
         * @param comparator the TopicMessageComparator to be cached.
         */
        private ComparatorCacheEntry(TopicMessageComparator comparator) {
            theCachedComparator = comparator;
        }

        /**
         * Get the cached comparator.
         *
         * @return
         */
        private TopicMessageComparator getComparator() {
            return theCachedComparator;
        }
    }
}
