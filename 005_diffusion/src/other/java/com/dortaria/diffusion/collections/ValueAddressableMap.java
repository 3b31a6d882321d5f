package com.dortaria.diffusion.collections;

/**
 * A map that can also be queried by mapped values. The
 * values should be quite unique and ideally
 * not identity-equal and cheap to compute the hash function
 * for.
 */
public interface ValueAddressableMap<K, V> {
    /**
     * Get a value by its key.
     *
     * @return value
     */
    V get(K key);

    /**
     * Get a key by its value.
     *
     * @return key
     */
    K getKey(V value);

    /**
     * Put a value if it isn't already present.
     *
     * @return existing key or null if the value was added
     */
    K putValueIfAbsent(K key, V value);

    /**
     * Remove a mapping by its key.
     *
     * @return existing value or null if it wasn't present
     */
    V remove(K key);
}
