package com.dortaria.diffusion.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe cache that holds its values until replaced.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
@ThreadSafe
public final class SimpleCache<K, V> implements Cache<K, V> {

    private final ConcurrentMap<K, V> cache = new ConcurrentHashMap<>();

    @Override
    public V get(K key) {
        return cache.get(key);
    }

    @Override
    public void put(K key, V value) {
        if (value == null) {
            throw new NullPointerException("Null values may not be cached");
        }
        cache.put(key, value);
    }
}
