package com.dortaria.diffusion.collections;

import java.util.Set;

/**
 * Index into a collection.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Index<K, V> {

	/**
	 * Maps each key to a set of values.
	 */
	void put(K key, V value);

	Set<V> get(K key);

	Set<V> remove(K key);

	boolean remove(K key, V value);

	boolean isEmpty();
}
