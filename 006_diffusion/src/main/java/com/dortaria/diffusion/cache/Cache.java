package com.dortaria.diffusion.cache;

import java.util.function.Function;

/**
 * A cache of values by key. A value put may later be dropped by the cache,
 * so {@link #get} can return null for a key put before.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public interface Cache<K, V> {

    /**
     * @param key the key
     * @return the value cached for the key, or null if there is none
     */
    V get(K key);

    /**
     * Caches a value.
     *
     * @param key the key
     * @param value the value, not null
     */
    void put(K key, V value);

    /**
     * Returns the value cached for a key, computing and caching it if there
     * is none.
     *
     * @param key the key
     * @param compute computes the value from the key
     * @return the value
     */
    default V computeIfAbsent(K key, Function<? super K, ? extends V> compute) {
        final V existing = get(key);
        if (existing != null) {
            return existing;
        }
        final V value = compute.apply(key);
        put(key, value);
        return value;
    }
}
