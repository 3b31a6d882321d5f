package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicSelector;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The TopicSelectorCache managed a ConcurrentMap of TopicSelectors using the String representation of the TopicSelector
 * as the key. The selectors are stored in the map via WeakReferences. A daemon thread cleans any 'dead' references
 * from the cache. If a new TopicSelector parses to the same string format at an existing TopicSelector, then the
 * cached TopicSelector will be returned (for efficiency ).
 */
public final class TopicSelectorCache {

    /**
     * Keyed by the selector's toString(). A later add with the same string replaces the earlier
     * reference.
     */
    private final ConcurrentMap<String, WeakReference<TopicSelector>> selectorCache =
        new ConcurrentHashMap<String, WeakReference<TopicSelector>>(4, 0.75f, 4);

    private final ReferenceQueue<TopicSelector> deadRefQueue = new ReferenceQueue<TopicSelector>();

    /**
     * Daemon thread for garbage collection.
     */
    private final Thread deadRefHandler = new Thread("Diffusion - SelectorCacheDeadRefCleanerThread") {
        @Override
        public void run() {
            // remove() blocks until the collector enqueues a cleared reference, so this loop waits
            // rather than spins. Interrupts are swallowed, and the thread runs for the life of the
            // JVM. Each cache instance starts its own thread.
            while (true) {
                try {
                    Reference<? extends TopicSelector> sRef;
                    // values().remove matches the WeakReference by identity. A reference already
                    // replaced by a newer add for the same key removes nothing.
                    while ((sRef = deadRefQueue.remove()) != null) {
                        // the referent is already cleared, so remove the entry by its reference
                        selectorCache.values().remove(sRef);
                    }
                } catch (InterruptedException e) {
                    // clear interrupted status (if necessary)
                    if (Thread.interrupted()) {
                        // swallow interrupts and continue
                    }
                }
            }
        }
    };

    /**
     * Public constructor.
     */
    public TopicSelectorCache() {
        // A daemon, so this endless thread does not keep the JVM from exiting.
        deadRefHandler.setDaemon(true);
        deadRefHandler.start();
    }

    /**
     * Get the TopicSelector based on the selector string.
     *
     * @param topicSelectorString
     *
     * @return a TS or null
     */
    public TopicSelector get(String topicSelectorString) {
        WeakReference<TopicSelector> sRef = selectorCache.get(topicSelectorString);
        if (sRef != null) {
            // Null if the selector was never added, or if it was collected before its entry was
            // cleaned.
            return sRef.get();
        }
        return null;
    }

    /**
     * Add a TopicSelector.
     *
     * @param topicSelector
     */
    public void add(TopicSelector topicSelector) {
        WeakReference<TopicSelector> sRef = new WeakReference<TopicSelector>(topicSelector, deadRefQueue);
        selectorCache.put(topicSelector.toString(), sRef);
    }

}
