/*
 * Keeps message streams registered under topic selectors, plus a set of fallback streams, and
 * answers which streams should get a message for a topic path. All changes hold the lock on the
 * streams map. Delivery lookups first read a per-path cache of immutable sets without locking, and
 * add and remove patch the cached sets in place so they stay current. getStreamsToNotify fills the
 * cache and returns the fallbacks when no selector matches, while getStreamsForTopic computes its
 * result without caching. discardAll empties everything, then sends each stream a session-closed
 * error outside the lock.
 */
package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Messaging;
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
 * See {@link MessageStreamRegistry}.
 *
 * <P><B>THREAD SAFETY:</B> Thread safe. Mutating operations are synchronized on a single lock.
 */
@ThreadSafe
public final class MessageStreamRegistryImpl implements MessageStreamRegistry {
    /**
     * Shared empty result, returned when no selectors are registered and used as the reset value
     * for the fallbacks.
     */
    private final ImmutableSet<Messaging.MessageStream> noStreams = ImmutableSet.empty();
    /**
     * Streams indexed by their {@link TopicSelector}.
     *
     * <P><b>Synchronization.</b>
     * <P>
     * Inserts, updates and deletes of the map contents are synchronized on
     * {@code streams}. Cached lookups by topic path are read from a
     * {@link ConcurrentHashMap} without locking.
     */
    @GuardedBy("streams")
    private final Map<TopicSelector, Set<Messaging.MessageStream>> streams = new HashMap<>();

    /**
     * Per-path results saved by getStreamsToNotify. Entries are only written under the streams
     * lock, so writers can replace values with setValue while readers always get a whole immutable
     * set.
     */
    private final ConcurrentMap<String, ImmutableSet<Messaging.MessageStream>> cache = new ConcurrentHashMap<>();

    /**
     * The {@link Messaging.MessageStream streams} to which messages are notified if no streams are found to
     * match a topic.
     */
    @GuardedBy("streams")
    private volatile ImmutableSet<Messaging.MessageStream> fallbackStreams = noStreams;

    @Override
    public void add(TopicSelector selector, Messaging.MessageStream stream) {
        synchronized (streams) {
            Set<Messaging.MessageStream> existing = streams.get(selector);
            final Set<Messaging.MessageStream> s;
            if (existing == null) {
                s = new HashSet<Messaging.MessageStream>();
                streams.put(selector, s);
            } else {
                s = existing;
            }

            // HashSet.add returns false for a duplicate registration, so the cache is only patched
            // once per stream. For example, a cached entry {s1} becomes {s1, s2} when s2 is added
            // under a selector that selects that path.
            if (s.add(stream)) {
                for (Map.Entry<String, ImmutableSet<Messaging.MessageStream>> entry : cache.entrySet()) {
                    String topicPath = entry.getKey();
                    if (selector.selects(topicPath)) {
                        entry.setValue(entry.getValue().with(stream));
                    }
                }
            }
        }
    }

    @Override
    public void addFallback(Messaging.MessageStream stream) {
        synchronized (streams) {
            // The field is replaced with a new immutable set rather than changed, so readers
            // outside the lock see either the old set or the new one.
            fallbackStreams = fallbackStreams.with(stream);
        }
    }

    /**
     * {@inheritDoc}
     * <P>
     * The stream is removed both as a fallback and from every
     * {@link TopicSelector topic selector}, and is closed if it was found.
     */
    @Override
    public void remove(Messaging.MessageStream stream) {
        boolean removed;

        synchronized (streams) {
            int oldFallbackSize = fallbackStreams.size();
            fallbackStreams = fallbackStreams.without(stream);
            // A change in size is the only sign that the stream was a fallback, because without()
            // returns a set rather than a flag.
            removed = fallbackStreams.size() != oldFallbackSize;

            boolean updateCache = false;
            for (Iterator<Set<Messaging.MessageStream>> iterator = streams.values().iterator(); iterator.hasNext();) {
                Set<Messaging.MessageStream> existingStreams = iterator.next();

                if (existingStreams.remove(stream)) {
                    removed = true;
                    updateCache = true;
                    if (existingStreams.isEmpty()) {
                        // Empty selector entries are dropped so that the isEmpty check in the
                        // lookup can return early.
                        iterator.remove();
                    }
                }
            }

            if (updateCache) {
                // Every cached entry is patched, without testing any selectors.
                for (Map.Entry<String, ImmutableSet<Messaging.MessageStream>> entry : cache.entrySet()) {
                    ImmutableSet<Messaging.MessageStream> existingStreams = entry.getValue();
                    entry.setValue(existingStreams.without(stream));
                }
            }
        }

        if (removed) {
            // Called after the lock is released, and at most once even if the stream was a
            // fallback and also under several selectors.
            stream.onClose();
        }
    }

    @Override
    public Set<Messaging.MessageStream> getStreamsForTopic(String topicPath) {
        return getStreamsForTopic(topicPath, /* cacheResult */ false);
    }

    private Set<Messaging.MessageStream> getStreamsForTopic(String topicPath, boolean cacheResult) {
        // A cache hit returns without locking. A miss takes the lock and recomputes.
        Set<Messaging.MessageStream> cached = cache.get(topicPath);
        if (cached != null) {
            return cached;
        }

        synchronized (streams) {
            if (streams.isEmpty()){
                // This empty result is not cached, even when cacheResult is true.
                return noStreams;
            }

            // Collects the union over all selecting selectors, so a stream registered under two
            // matching selectors appears once.
            Set<Messaging.MessageStream> combined = new HashSet<Messaging.MessageStream>();
            for (Map.Entry<TopicSelector, Set<Messaging.MessageStream>> entry : streams.entrySet()) {
                if (entry.getKey().selects(topicPath)) {
                    combined.addAll(entry.getValue());
                }
            }

            ImmutableSet<Messaging.MessageStream> result = ImmutableSet.from(combined);

            if (cacheResult) {
                // Stored while still holding the lock, so a concurrent add or remove cannot run
                // between the computation and the put and have its patch lost.
                cache.put(topicPath, result);
            }

            return result;
        }
    }

    @Override
    public Set<Messaging.MessageStream> getStreamsToNotify(String topicPath) {
        Set<Messaging.MessageStream> result = getStreamsForTopic(topicPath, /* cacheResult */ true);
        // With s1 under a selector that selects only "a" and fallback f, path "a" gets {s1} and
        // path "c" gets {f}.
        if (result.isEmpty()) {
            return fallbackStreams;
        } else {
            return result;
        }
    }

    @Override
    public void discardAll(){
        Set<Messaging.MessageStream> currentStreams;

        synchronized (streams) {
            currentStreams = new HashSet<Messaging.MessageStream>();
            for (Set<Messaging.MessageStream> v : streams.values()) {
                currentStreams.addAll(v);
            }
            currentStreams.addAll(fallbackStreams);

            // Clear all registrations and fallback streams
            streams.clear();
            // Clearing the cache too stops cached sets from returning streams that were discarded.
            cache.clear();
            fallbackStreams = noStreams;
        }

        // Notify streams outside the lock
        for (Messaging.MessageStream s : currentStreams) {
            // Streams get onError with SESSION_CLOSED here, not the onClose that remove uses.
            s.onError(ErrorReason.SESSION_CLOSED);
        }
    }

    @Override
    public String toString() {
        synchronized (streams) {
            // Sizes the buffer at about 100 characters per selector and fallback entry.
            StringBuilder sb = new StringBuilder((streams.size() + fallbackStreams.size()) * 100);
            sb.append(getClass().getSimpleName()).append('[');
            sb.append(streams);
            sb.append(", ");
            sb.append(fallbackStreams);
            sb.append(']');
            return sb.toString();
        }
    }

}
