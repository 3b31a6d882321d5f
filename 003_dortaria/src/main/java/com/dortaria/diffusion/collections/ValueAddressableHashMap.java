package com.dortaria.diffusion.collections;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Lockable, non-null.
 *
 * @param <K> the type of the keys that can be inserted into the collection
 * @param <V> the type of the values. Must have a performant hashCode and equals.
 */
@ThreadSafe
public final class ValueAddressableHashMap<K, V> implements ValueAddressableMap<K, V> {

    /**
     * Read-write lock.
     */
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * The forward hash map from key to value.
     */
    @GuardedBy ("rwl")
    private final Map<K, V> forward;
    /**
     * The reverse hash map from value to key.
     */
    @GuardedBy ("rwl")
    private final Map<V, K> reverse;
    /**
     * Default load factor for both maps.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Constructor.
     *
     * @param initialCapacity The initial capacity for the map.
     */
    public ValueAddressableHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity The initial capacity for the map.
     * @param loadFactor The load factor for the map.
     */
    public ValueAddressableHashMap(int initialCapacity, float loadFactor) {
        // Both maps get the same sizing because every pair is stored in both.
        this(new HashMap<K, V>(initialCapacity, loadFactor), new HashMap<V, K>(initialCapacity, loadFactor));
    }

    /**
     * Constructor.
     *
     * @param forward Forward.
     * @param reverse Reverse.
     */
    private ValueAddressableHashMap(Map<K, V> forward, Map<V, K> reverse) {
        this.forward = forward;
        this.reverse = reverse;
    }

    @Override
    public V get(K key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        // Readers share the read lock, so gets run concurrently but wait while a put or remove
        // holds the write lock.
        rwl.readLock().lock();
        try {
            return forward.get(key);
        } finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public K getKey(V value) {
        if (value == null) {
            throw new NullPointerException("Null value");
        }

        rwl.readLock().lock();
        try {
            return reverse.get(value);
        } finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public K putValueIfAbsent(K key, V value) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        if (value == null) {
            throw new NullPointerException("Null value");
        }

        rwl.writeLock().lock();
        try {
            // The value is looked up first, so an existing value wins even when it is held under a
            // different key; the given key is then ignored and nothing changes.
            K existing = reverse.get(value);
            if (existing != null) {
                return existing;
            } else {
                // Here the value is new; a key already holding another value would break the
                // one-to-one pairing, so it is rejected and neither map changes.
                if (forward.containsKey(key)) {
                    throw new IllegalStateException("Existing key " + key);
                } else {
                    // Both directions are written under one write lock, so a reader never sees a
                    // pair in one map but not the other.
                    reverse.put(value, key);
                    forward.put(key, value);
                    return null;
                }
            }
        } finally {
            rwl.writeLock().unlock();
        }
    }

    @Override
    public V remove(K key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        rwl.writeLock().lock();
        try {
            // Values are never null because putValueIfAbsent rejects them, so null here means the
            // key was absent and the reverse map needs no change.
            V existing = forward.remove(key);
            if (existing != null) {
                reverse.remove(existing);
            }
            return existing;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    @Override
    public String toString() {
        rwl.readLock().lock();
        try {
            // Only the forward direction is printed; the reverse map holds the same pairs.
            return forward.toString();
        } finally {
            rwl.readLock().unlock();
        }
    }

}
