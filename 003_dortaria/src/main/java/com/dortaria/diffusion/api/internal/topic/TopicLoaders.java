package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicDeletionListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicTree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object that maintains a map of the <code>TopicLoader</code>s registered on
 * <code>TopicSelector</code>s.
 *
 */
public class TopicLoaders
    implements TopicDeletionListener {

    /**
     * Linked so that the first matching selector in registration order wins. Re-adding an equal
     * selector replaces its loader but keeps its original position.
     */
    private Map<TopicSelector, TopicLoader> theTopicLoaders = new LinkedHashMap<TopicSelector, TopicLoader>();

    /**
     * Null until the first lookup; any add or remove discards the whole cache by setting it back
     * to null. A null value means no loader matched that name.
     */
    private Map<String, TopicLoader> theTopicLoaderCache = null;

    private boolean thisHasTopicLoaders = false;




    /**
     * Constructor. Adds the <code>TopicLoaders</code> as a
     * <code>TopicDeletionListener</code> so it can clean up its cache
     * correctly.
     *
     * @param topicTree
     *            the topic tree to monitor for topic deletion
     */
    public TopicLoaders(TopicTree topicTree) {
        // Registers with the tree so deleted topics are evicted from the loader cache.
        topicTree.addTopicDeletionListener(this);
    }



    /**
     * @return <code>true</code> if <code>TopicLoader</code>s have been added to
     *         this object
     */
    public final boolean hasTopicLoaders() {
        return thisHasTopicLoaders;
    }



    /**
     * Adds the specified <code>TopicLoader</code> to the list of
     * <code>TopicLoader</code>s. If <code>TopicSelector</code> does not exist
     * for the string pattern that is passed in then it is added to the list.
     *
     * @param topicLoader
     *            the <code>TopicLoader</code> to be added
     * @param topicPattern
     *            the pattern of topic to add this loader for
     *
     * @throws TopicInvalidException
     *             if the topic pattern is invalid
     */
    public final void addTopicLoader(TopicLoader topicLoader, String topicPattern) throws TopicInvalidException {
        synchronized (theTopicLoaders) {
            TopicSelector selector = TopicSelector.parse(topicPattern);
            theTopicLoaders.put(selector, topicLoader);
            // Dropped because the new selector may now match names cached earlier, including names
            // cached as having no loader.
            theTopicLoaderCache = null;
            thisHasTopicLoaders = true;
        }
    }



    /**
     * Removes the specified <code>TopicLoader</code> from the list of
     * <code>TopicLoader</code>s. This may remove more than one entry if the
     * same loader has been added for several different patterns.
     *
     * @param topicLoader
     *            the <code>TopicLoader</code> to be removed
     * @return <code>true</code> if the <code>TopicLoader</code> existed in
     *         the list and was removed, otherwise <code>false</code>
     */
    public final boolean removeTopicLoader(TopicLoader topicLoader) {
        synchronized (theTopicLoaders) {
            boolean removed = false;
            // iterator.remove deletes entries while iterating. Loaders are matched by identity, so
            // one loader added under several patterns is removed from all of them.
            Iterator<TopicSelector> iterator = theTopicLoaders.keySet().iterator();
            while (iterator.hasNext()) {
                TopicSelector selector = iterator.next();
                TopicLoader aLoader = theTopicLoaders.get(selector);
                if (aLoader == topicLoader) {
                    theTopicLoaderCache = null;
                    iterator.remove();
                    removed = true;
                }
            }
            return removed;
        }
    }



    /**
     * Returns a <code>TopicLoader</code> for a given topic name or
     * <code>null</code> if none found.
     *
     * @param topicName
     *            the topic name
     * @return the loader for the topic, or <code>null</code>
     */
    public final TopicLoader getTopicLoader(String topicName) {
        // Check the cache
        synchronized (theTopicLoaders) {
            Map<String, TopicLoader> cache = theTopicLoaderCache;
            if (cache != null && cache.containsKey(topicName)) {
                return cache.get(topicName);
            }
        }

        // Try to find a matching TopicLoader
        return findTopicLoader(topicName);
    }



    /**
     * Returns the <code>TopicLoader</code> of the first registered selector
     * that matches the topic, and caches the result.
     *
     * @param topicName
     *            the name of the topic
     * @return the loader that should be used for this topic, or
     *         <code>null</code> if there is none
     */
    private TopicLoader findTopicLoader(String topicName) {
        // Runs under the same lock as add and remove, so it sees a consistent selector map.
        synchronized (theTopicLoaders) {
            // Use the first selector that matches the topic name
            for (TopicSelector selector : theTopicLoaders.keySet()) {
                if (selector.matches(topicName)) {
                    TopicLoader loader = theTopicLoaders.get(selector);
                    // Found a loader
                    cacheTopicLoader(topicName, loader);
                    return loader;
                }
            }
            // No loader found
            cacheTopicLoader(topicName, null);
            return null;
        }
    }



    /**
     * Adds a TopicLoader to the cache for a topic.
     *
     * @param topicName
     *            the name of the topic
     * @param loader
     *            the loader for this topic
     */
    private void cacheTopicLoader(String topicName, TopicLoader loader) {
        // Initialise cache on first add
        Map<String, TopicLoader> cache = theTopicLoaderCache;
        // Created lazily on the first cached result. Only called while holding the theTopicLoaders
        // lock.
        if (cache == null) {
            cache = theTopicLoaderCache = new HashMap<String, TopicLoader>();
        }
        cache.put(topicName, loader);
    }



    @Override
    public void topicDeleted(String topicName) {
        // Only the cached result is dropped; the selector registrations stay, so a recreated topic
        // is matched again.
        synchronized (theTopicLoaders) {
            if (theTopicLoaderCache != null) {
                theTopicLoaderCache.remove(topicName);
            }
        }
    }
}
