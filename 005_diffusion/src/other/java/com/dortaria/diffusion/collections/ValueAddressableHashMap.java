/*
 * Keeps a key-to-value map and a value-to-key map in step, so a mapping can be found from either
 * side. get, getKey and toString take the shared read lock. putValueIfAbsent and remove take the
 * write lock and change both maps together, so a reader never sees one map updated without the
 * other. Null keys and values are rejected, which lets a null return mean absent.
 */
package com.dortaria.diffusion.collections;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A HashMap that can also be queried by mapped values. The
 * reverse queries are done efficiently using an internal
 * reverse map. The values should be quite unique and ideally
 * are not identity-equal and cheap to compute the hash function
 * for.
 */
@ThreadSafe
public final class ValueAddressableHashMap<K, V> implements ValueAddressableMap<K, V> {
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    @GuardedBy("rwl")
    private final Map<K, V> forward;
    @GuardedBy("rwl")
    private final Map<V, K> reverse;

    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Construct with the default load factor.
     */
    public ValueAddressableHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Construct.
     */
    public ValueAddressableHashMap(int initialCapacity, float loadFactor) {
        // Both directions get separate HashMaps with the same sizing.
        this(new HashMap<>(initialCapacity, loadFactor), new HashMap<>(initialCapacity, loadFactor));
    }

    /**
     * Constructor using the given un-synchronised forward and reverse maps.
     */
    private ValueAddressableHashMap(Map<K, V> forward, Map<V, K> reverse) {
        this.forward = forward;
        this.reverse = reverse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get(K key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        rwl.readLock().lock();
        try {
            return forward.get(key);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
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

    /**
     * {@inheritDoc}
     */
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
            // The value check comes first. With {a→x}, putValueIfAbsent(b, x) returns a, while
            // putValueIfAbsent(a, y) throws.
            K existing = reverse.get(value);
            if (existing != null) {
                return existing;
            }
            if (forward.containsKey(key)) {
                throw new IllegalStateException("Existing key " + key);
            }
            // Both maps are written only after both checks pass, so a rejected call leaves them
            // unchanged.
            reverse.put(value, key);
            forward.put(key, value);
            return null;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(K key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        rwl.writeLock().lock();
        try {
            V existing = forward.remove(key);
            if (existing != null) {
                // The reverse entry is found through the removed value; because each value maps to
                // one key, this drops exactly the matching pair.
                reverse.remove(existing);
            }
            return existing;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        rwl.readLock().lock();
        try {
            return forward.toString();
        } finally {
            rwl.readLock().unlock();
        }
    }
}
