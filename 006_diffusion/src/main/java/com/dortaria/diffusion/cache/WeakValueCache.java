package com.dortaria.diffusion.cache;

import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe cache that uses weak references to hold values.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 *
 */
@ThreadSafe
public final class WeakValueCache<K, V> implements Cache<K, V>, Periodic {

    /**
     * The map starts with a capacity of 1000, a load factor of 0.75 and a concurrency level of 4.
     * These only size the map; they do not limit how many entries it can hold.
     */
    private final ConcurrentMap<K, KeyReference<K, V>> cache = new ConcurrentHashMap<>(
        1000, 0.75f, 4);
    /**
     * When the garbage collector reclaims a cached value, it enqueues that value's KeyReference
     * here. clean() drains the queue so the map does not keep dead entries.
     */
    private final ReferenceQueue<V> deadQueue = new ReferenceQueue<>();
    private final long cleanPeriodMillis;

    /**
     * Constructor.
     * @param cleanPeriodMillis The duration between cleaning operations.
     */
    public WeakValueCache(long cleanPeriodMillis) {
        this.cleanPeriodMillis = cleanPeriodMillis;
    }

    @Override
    public Pair<Long, Runnable> getPeriodicTask() {
        return Pair.of(cleanPeriodMillis, new Runnable() {
            @Override
            public void run() {
                clean();
            }
        });
    }

    private void clean() {
        while (true) {
            // poll() does not block, so each periodic run removes only the references already
            // enqueued and then returns.
            Reference<? extends V> reference = deadQueue.poll();
            if (reference == null) {
                return;
            }

            // Only put() registers references with deadQueue, and it always creates a
            // KeyReference, so this cast holds.
            @SuppressWarnings("unchecked")
            KeyReference<K, V> keyReference = (KeyReference<K, V>) reference;
            cache.remove(keyReference.key, keyReference);
        }
    }

    /**
     * Get the current size of the cache.
     * @return The number of entries in the cache, inclusing values that may have been GC'd.
     */
    int size() {
        // This count includes entries whose values have already been collected but which clean()
        // has not yet removed.
        return cache.size();
    }

    @Override
    public V get(K key) {
        WeakReference<V> reference = cache.get(key);
        if (reference != null) {
            // This can be null even when the key is present, if the value was collected and the
            // next clean() has not yet run.
            return reference.get();
        }
        return null;
    }

    @Override
    public void put(K key, V value) {
        // A null value is rejected here, because get() returns null to mean both "absent" and
        // "collected".
        if (value == null) {
            throw new NullPointerException("Null values may not be cached");
        }
        cache.put(key, new KeyReference<K, V>(key, value, deadQueue));
    }

    private static class KeyReference<K, V> extends WeakReference<V> {

        private final K key;

        public KeyReference(K key, V value, ReferenceQueue<V> referenceQueue) {
            super(value, referenceQueue);
            this.key = key;
        }
    }
}
