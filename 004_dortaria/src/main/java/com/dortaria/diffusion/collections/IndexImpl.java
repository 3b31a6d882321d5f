/*
 * Maps each key to a set of values, held as an ImmutableSet that is replaced and never changed in
 * place. put and both removes take this object's lock around their read-then-write of the map, so
 * concurrent updates to one key are not lost. get reads without the lock and sees a whole set.
 * Keys whose last value is removed are dropped, so isEmpty means no value remains.
 */
package com.dortaria.diffusion.collections;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Index into a collection.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@ThreadSafe
public final class IndexImpl<K, V> implements Index<K, V> {

	private final Set<V> empty = Collections.emptySet();
	private final ConcurrentMap<K, ImmutableSet<V>> data = new ConcurrentHashMap<K, ImmutableSet<V>>();

	public IndexImpl() {
	}

	@Override
	public Set<V> get(K k) {
		final Set<V> result = data.get(k);
		return result != null ? result : empty;
	}

	@Override
	public void put(K k, V v) {
		synchronized (this) {
			final ImmutableSet<V> existing = data.get(k);
			data.put(k, existing != null
					? existing.with(v)
					: ImmutableSet.of(v));
		}
	}

	@Override
	public Set<V> remove(K k) {
		final Set<V> result;
		synchronized (this) {
			result = data.remove(k);
		}
		return result != null ? result : empty;
	}

	@Override
	public boolean remove(K k, V v) {
		synchronized (this) {
			final ImmutableSet<V> existing = data.get(k);
			if (existing == null) {
				return false;
			}
			final ImmutableSet<V> removed = existing.without(v);
			// without returns this same instance when v is absent.
			if (removed == existing) {
				return false;
			}
			if (removed.isEmpty()) {
				data.remove(k);
			} else {
				data.put(k, removed);
			}
			return true;
		}
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}
}
