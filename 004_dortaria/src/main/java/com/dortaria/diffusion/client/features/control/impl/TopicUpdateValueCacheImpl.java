/*
 * Stores last values sent to topics in a concurrent map keyed by topic path; single-key operations
 * go straight to the map, and removal by selector scans every key.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TopicUpdateValueCache}.
 *
 */
@ThreadSafe
public final class TopicUpdateValueCacheImpl implements TopicUpdateValueCache {

    /**
     * ConcurrentHashMap rejects null keys and values, so put with a null value throws
     * NullPointerException.
     */
    private final ConcurrentMap<String, Object> theMap = new ConcurrentHashMap<>(100, (float) 0.75, 2);

    @Override
    public Object get(String topicPath) {
        return theMap.get(topicPath);
    }

    @Override
    public Object put(String topicPath, Object newValue) {
        return theMap.put(topicPath, newValue);
    }

    @Override
    public Object remove(String topicPath) {
        return theMap.remove(topicPath);
    }

    @Override
    public void remove(TopicSelector selector) {
        // The iterator is weakly consistent: entries added during the scan may or may not be
        // tested, and no lock blocks other writers.
        Iterator<Map.Entry<String, Object>> iterator = theMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (selector.selects(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void clear() {
        theMap.clear();
    }
}
