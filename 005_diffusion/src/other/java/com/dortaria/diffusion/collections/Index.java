/*
 * Maps each key to a set of values, removable singly or per key.
 */
package com.dortaria.diffusion.collections;

import java.util.Set;

public interface Index<K, V> {
    void put(K key, V value);
    Set<V> get(K key);
    Set<V> remove(K key);
    boolean remove(K key, V value);
    boolean isEmpty();
}
