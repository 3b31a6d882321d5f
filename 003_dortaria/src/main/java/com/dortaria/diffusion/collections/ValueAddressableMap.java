package com.dortaria.diffusion.collections;

/**
 * This is a lockable, non-null collection based around hash primitives.
 * Values must have a performant hascode and equals.
 *
 * @param <K> The type of the keys that can be inserted into the collection
 * @param <V> The type of the values. Must have a performant hashCode and equals.
 */
public interface ValueAddressableMap<K, V> {

    /**
     * Returns the value of a provided key.
     *
     * @param key The key.
     * @return The value if the value is present.
     * @throws NullPointerException if the key is <code>null</code>.
     */
    V get(K key);

    /**
     * Returns the key of a provided value.
     *
     * @param value The value.
     * @return The key if the value is present else <code>null</code>.
     * @throws NullPointerException if the value is <code>null</code>.
     */
    K getKey(V value);

    /**
     * Add (key, value) pair to the map. If the provided value already exists in the map then it is left unaltered.
     *
     * @param key The key.
     * @param value The value.
     * @return the existing key for the value, or <code>null</code> if the pair was added.
     * @throws NullPointerException If the key or the value is <code>null</code>.
     * @throws IllegalStateException If there's already a key for a different value.
     */
    K putValueIfAbsent(K key, V value);

    /**
     * Remove a key from the map and return the existing value.
     *
     * @param key The key.
     * @return The existing value or <code>null</code> if it's not present.
     * @throws NullPointerException If the key is <code>null</code>.
     */
    V remove(K key);

}
