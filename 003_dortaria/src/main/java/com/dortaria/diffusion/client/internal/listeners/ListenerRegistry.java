/*
 * Maps topic selectors to sets of listeners and delivers events for a topic path to the listeners
 * whose selectors match that path, or to a fallback listener when none match. Matches are resolved
 * lazily per path and cached: a key that is absent means the path has not been resolved yet, while
 * a null value records that nothing matched. addListener and removeListener patch cached entries
 * in place, so those entries stay consistent without being recomputed. onEvent takes a copied
 * snapshot under the lock and calls the listeners outside it.
 */
package com.dortaria.diffusion.client.internal.listeners;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener registry for identifying those listeners that match a topic
 * path with matching selectors.
 *
 * @param <T> the type of the listeners
 */
public class ListenerRegistry<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ListenerRegistry.class);

    /**
     * Insertion order is kept, so matched listeners come back grouped by the order in which their
     * selectors were first registered.
     */
    private Map<TopicSelector, Set<T>> theListeners = new LinkedHashMap<TopicSelector, Set<T>>();
    /**
     * Maps a topic path to the listeners that match it. A present key with a null value means no
     * listener matched, which stops findListeners from running again for that path.
     */
    private Map<String, Set<T>> theCache = new HashMap<String, Set<T>>();
    /**
     * May be null. onEvent passes it to the dispatcher as it is.
     */
    private volatile T defaultListener;
    /**
     * Set true on every add and false once theListeners empties. While it is false, onEvent skips
     * the lookup and goes straight to the fallback.
     */
    private boolean thisHasListeners = false;

    /**
     * Constructor
     *
     * @param fallbackListener
     *            optional fallback to the main registered listener.
     */
    public ListenerRegistry(T fallbackListener) {
        this.defaultListener = fallbackListener;
    }

    /**
     * Sets fallback listener
     *
     * @param listener
     */
    public void setFallbackListener(T listener) {
        this.defaultListener = listener;
    }

    /**
     * Adds a listener for a topic selector
     *
     * @param listener
     *            the listener to add
     * @param selector
     *            the associated selector
     */
    public synchronized void addListener(T listener, TopicSelector selector) {
        // Adding the same listener twice under one selector changes nothing, because the set
        // ignores duplicates. The same listener under two selectors is held in both sets.
        Set<T> listeners = theListeners.get(selector);
        if (listeners == null) {
            listeners = new LinkedHashSet<T>();
            theListeners.put(selector, listeners);
        }
        listeners.add(listener);

        // Only paths already in the cache are updated. Paths not yet cached are resolved on first
        // use and will include this listener then.
        updateCacheAdd(selector, listener);
        thisHasListeners = true;
    }

    /**
     * Removes a listener for a topic selector.
     *
     * @param listener
     *            the listener to remove
     * @return true if the listener was removed successfully
     */
    public synchronized boolean removeListener(T listener) {
        // Iterates over a copy so that theListeners.remove inside the loop cannot cause a
        // ConcurrentModificationException. The sets themselves are shared, so remove still changes
        // the live sets.
        Map<TopicSelector, Set<T>> topicListeners = new HashMap<TopicSelector, Set<T>>(theListeners);
        boolean removed = false;
        for (Map.Entry<TopicSelector, Set<T>> mapEntry : topicListeners.entrySet()) {
            Set<T> listenerSet = mapEntry.getValue();
            if (listenerSet.remove(listener)) {
                removed = true;
                // Selectors left with no listeners are dropped, so theListeners never holds an
                // empty set.
                if (listenerSet.isEmpty()) {
                    theListeners.remove(mapEntry.getKey());
                }
            }
        }
        // Returns true if the listener was found under at least one selector.
        if (removed) {
            updateCacheRemove(listener);
        }

        if (theListeners.isEmpty()) {
            thisHasListeners = false;
        }
        return removed;
    }

    /**
     * Dispatches an event for topic path to a registered
     * listener
     *
     * @param topicPath
     *            the topic path
     * @param dispatcher
     *            generic event dispatcher
     */
    protected void onEvent(String topicPath, EventDispatcher<T> dispatcher) {
        if (thisHasListeners) {
            // getListeners returns a copy, so listeners added or removed during dispatch do not
            // affect this loop.
            final Set<T> listeners = getListeners(topicPath);
            if (listeners != null && listeners.size() > 0) {
                for (T listener : listeners) {
                    try {
                        // Delivery stops at the first listener whose handler returns true. A
                        // listener that throws is logged and skipped, and the remaining listeners
                        // are still tried.
                        if (dispatcher.handle(listener)) {
                            break;
                        }
                    } catch (Exception ex) {
                        LOG.error("Exception Caught from listener {}", listener, ex);
                    }
                }
                // Once any listener matched, the fallback is not called, even if every handler
                // returned false or threw.
                return;
            }
        }
        // Reached when nothing is registered or nothing matches the path. An exception thrown here
        // is not caught.
        dispatcher.handle(defaultListener);
    }

    /**
     * @param topicPath
     * @return listeners registered for the topic path.
     */
    public synchronized Set<T> getListenersForTopic(String topicPath) {
        // Computes the matches afresh on every call. It neither reads nor fills the cache.
        final Set<T> listeners = new LinkedHashSet<T>();
        for (Map.Entry<TopicSelector, Set<T>> mapEntry : theListeners.entrySet()) {
            if (mapEntry.getKey().selects(topicPath)) {
                listeners.addAll(mapEntry.getValue());
            }
        }
        return listeners;
    }

    private synchronized Set<T> getListeners(String topicPath) {
        Set<T> listeners;
        // containsKey is used rather than a null check, because a cached null means the path is
        // known to have no matches and must not be resolved again.
        if (theCache.containsKey(topicPath)) {
            listeners = theCache.get(topicPath);
        } else {
            listeners = findListeners(topicPath);
        }
        if (listeners != null) {
            listeners = new LinkedHashSet<T>(listeners);
        }
        return listeners;
    }

    /**
     * Example: if "a/b" maps to {L} and L is removed, the set empties and "a/b" becomes null,
     * which is the same no-match marker that findListeners writes.
     */
    private void updateCacheRemove(T listener) {
        final Map<String, Set<T>> cache = new HashMap<String, Set<T>>(theCache);
        for (Map.Entry<String, Set<T>> entries : cache.entrySet()) {
            final Set<T> listeners = entries.getValue();
            if (listeners != null) {
                if (listeners.remove(listener)) {
                    if (listeners.isEmpty()) {
                        theCache.put(entries.getKey(), null);
                    }
                }
            }
        }

    }

    private void updateCacheAdd(TopicSelector selector, T listener) {
        // Iterates over a copy because put may add a new set for an existing key. The cached sets
        // are changed in place.
        final Map<String, Set<T>> cache = new HashMap<String, Set<T>>(theCache);
        for (Map.Entry<String, Set<T>> mapEntry : cache.entrySet()) {
            final String topicPath = mapEntry.getKey();
            if (selector.selects(topicPath)) {
                Set<T> listeners = mapEntry.getValue();
                // A path cached as having no match gets a new set once this selector selects it.
                // For example, "a/b" mapped to null becomes {L}.
                if (listeners == null) {
                    listeners = new LinkedHashSet<T>();
                    theCache.put(topicPath, listeners);
                }
                listeners.add(listener);
            }
        }
    }

    /**
     * Stores its result in the cache, storing an empty result as null. Callers must hold the lock,
     * since this method reads theListeners and writes theCache.
     */
    private Set<T> findListeners(String topicPath) {
        final Set<T> listeners = new LinkedHashSet<T>();
        for (Map.Entry<TopicSelector, Set<T>> mapEntry : theListeners.entrySet()) {
            if (mapEntry.getKey().selects(topicPath)) {
                listeners.addAll(mapEntry.getValue());
            }
        }
        if (listeners.isEmpty()) {
            theCache.put(topicPath, null);
            return null;
        } else {
            theCache.put(topicPath, listeners);
            return listeners;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("\n");
        sb.append(theListeners.toString());
        sb.append("\n");
        sb.append(theCache.toString());
        return sb.toString();
    }

    /**
     * A handler that returns true stops delivery to the listeners after it.
     */
    public interface EventDispatcher<T> {

        /**
         * @param listener
         * @return true if upcall is complete
         */
        boolean handle(T listener);

    }
}
