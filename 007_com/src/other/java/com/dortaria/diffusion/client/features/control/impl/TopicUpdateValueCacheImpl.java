/*
 * Keeps the last value per topic path in a HashMap, with every access synchronised on the map
 * itself, so concurrent updaters share one consistent view.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation for {@link TopicUpdateValueCache}.
 *
 */
@ThreadSafe
public final class TopicUpdateValueCacheImpl implements TopicUpdateValueCache {

    @GuardedBy("theMap")
    private final Map<String, Object> theMap = new HashMap<>();

    @Override
    public Object get(String topicPath) {
        synchronized (theMap) {
            return theMap.get(topicPath);
        }
    }

    @Override
    public Object put(String topicPath, Object newValue) {
        synchronized (theMap) {
            // Returns the previous value for the path, or null if none; the delta updater compares
            // it to spot a concurrent change.
            return theMap.put(topicPath, newValue);
        }
    }

    @Override
    public Object remove(String topicPath) {
        synchronized (theMap) {
            return theMap.remove(topicPath);
        }
    }

    @Override
    public void remove(TopicSelector selector) {
        synchronized (theMap) {
            // Removing through the iterator lets entries be dropped while walking the key set
            // without a ConcurrentModificationException.
            final Iterator<String> iterator = theMap.keySet().iterator();
            while (iterator.hasNext()) {
                if (selector.selects(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void clear() {
        synchronized (theMap) {
            theMap.clear();
        }
    }

}
