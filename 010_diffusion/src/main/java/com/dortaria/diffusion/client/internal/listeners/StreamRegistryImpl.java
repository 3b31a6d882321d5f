/*
 * Keeps streams keyed by topic selector plus a set of fallback streams, and answers which streams
 * apply to a topic path. Results per path are cached in a concurrent map that is read without a
 * lock; add, remove and discardAll change the selector map and patch or clear that cache while
 * holding the lock on the streams map. Fallback streams are never cached; getStreamsToNotify
 * returns them only when no selector matches. Callbacks from remove and discardAll run after the
 * lock is released.
 */
package com.dortaria.diffusion.client.internal.listeners;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Generic implementation of {@link StreamRegistry}.
 *   
 * @param <T> The type of stream this registry holds
 *
 */
@ThreadSafe
public class StreamRegistryImpl<T extends Stream> implements StreamRegistry<T> {

    private final ImmutableSet<T> noStreams = ImmutableSet.empty();
    
    @GuardedBy("streams")
    private final Map<TopicSelector, Set<T>> streams = new HashMap<TopicSelector, Set<T>>();
    
    /**
     * Maps a topic path to its matching streams. Reads skip the lock, so every change to the
     * selector map must also update this cache, or readers get stale results.
     */
    private final ConcurrentMap<String, ImmutableSet<T>> cache = new ConcurrentHashMap<String, ImmutableSet<T>>();
    
    /**
     * Volatile so getStreamsToNotify can read it without the lock; writes happen under the lock so
     * that concurrent addFallback and remove calls do not lose each other's changes.
     */
    @GuardedBy("streams")
    private volatile ImmutableSet<T> fallbackStreams = noStreams;
    
    @Override
    public final void add(TopicSelector selector, T stream) {
        synchronized (streams) {
            Set<T> s = this.streams.get(selector);
            if (s == null) {
                s = new HashSet<T>();
                this.streams.put(selector, s);
            }
            // The cache is patched only when the stream is new for this selector, and only for
            // cached paths that the selector matches.
            if (s.add(stream)) {
                //Update the cache as well
                for (Map.Entry<String, ImmutableSet<T>> entry: cache.entrySet()) {
                    final String topicPath = entry.getKey();
                    if (selector.selects(topicPath)) {
                        entry.setValue(entry.getValue().with(stream));
                    }
                }
            }
        }
    }
    
    @Override
    public final void addFallback(T stream) {
        synchronized (streams) {
            this.fallbackStreams = this.fallbackStreams.with(stream);
        }
    }

    @Override
    public final void remove(T stream) {
        boolean removed;
        synchronized (streams) {
            // Comparing the size before and after without(stream) shows whether the stream was a
            // fallback.
            int oldFalllBackSize = fallbackStreams.size(); 
            this.fallbackStreams = this.fallbackStreams.without(stream);
            removed = this.fallbackStreams.size() != oldFalllBackSize;
            
            //Remove this stream from the defined streams
            boolean updateCache = false;
            for (final Iterator<Set<T>> iterator = this.streams.values().iterator(); iterator.hasNext();) {
                final Set<T> existingStreams = iterator.next();
                // A stream may be held under several selectors, so every set is scanned. Empty
                // sets are dropped so that an empty map still means no selectors, which
                // getStreamsForTopic checks.
                if (existingStreams.remove(stream)) {
                    updateCache = true;
                    removed = true;
                    if (existingStreams.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
            if (updateCache) {
                //Remove the stream from the cache as well
                for (Map.Entry<String, ImmutableSet<T>> entry: cache.entrySet()) {
                    final ImmutableSet<T> existingStreams = entry.getValue();
                    entry.setValue(existingStreams.without(stream));
                }
            }
        }
        // onClose runs once, outside the lock, even when the stream was held under several
        // selectors and also as a fallback.
        if (removed) {
            stream.onClose();
        }
    }

    @Override
    public final Set<T> getStreamsForTopic(String topicPath) {
        final Set<T> cached = this.cache.get(topicPath);
        if (cached != null) {
            return cached;
        }
        // On a miss the set is built under the lock. With no selectors the empty set is returned
        // without caching. Otherwise the union of all matching selectors' streams is cached,
        // including an empty result for a path nothing matches.
        synchronized (this.streams) {
            if (this.streams.isEmpty()) {
                return noStreams;
            } else {
                final Set<T> combined = new HashSet<T>();
                for (Map.Entry<TopicSelector, Set<T>> entry: this.streams.entrySet()) {
                    if (entry.getKey().selects(topicPath)) {
                        combined.addAll(entry.getValue());
                    }
                }
                ImmutableSet<T> result = ImmutableSet.from(combined); //Create a copy so original set can be modified if necessary
                this.cache.put(topicPath, result);
                return result;
            }
        }
    }
    
    @Override
    public final Set<T> getStreamsToNotify(String topicPath) {
        Set<T> result = getStreamsForTopic(topicPath);
        if (result.isEmpty()) {
            // Fallbacks replace the result only when no selector matches; they are never merged
            // with matching streams.
            return fallbackStreams;
        } else {
            return result;
        }
    }

    @Override
    public void discardAll() {
        Set<T> currentStreams;
        // Streams are collected into one set, so a stream held under several selectors is notified
        // once. All state is reset before onError runs outside the lock.
        synchronized (streams) {
            currentStreams = new HashSet<T>();
            for (Set<T> v : streams.values()) {
                currentStreams.addAll(v);
            }
            currentStreams.addAll(fallbackStreams);
            streams.clear();
            cache.clear();
            fallbackStreams = noStreams;
        }
        for (T s : currentStreams) {
            s.onError(ErrorReason.SESSION_CLOSED);
        }
    }
    
    @Override
    public final String toString() {
        synchronized (streams) {
            final StringBuilder sb = new StringBuilder((streams.size()+fallbackStreams.size())*100);
            sb.append(getClass().getSimpleName())
            .append('[')
            .append(streams)
            .append(", ")
            .append(this.fallbackStreams)
            .append(']');
            return sb.toString();
        }
    }
}
