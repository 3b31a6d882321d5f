package com.dortaria.diffusion.collections;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class IndexImpl<K, V> implements Index<K, V> {
    private final Set<V> empty = Collections.emptySet();
    private final ConcurrentMap<K, ImmutableSet<V>> data = new ConcurrentHashMap<>();

    @Override
    public Set<V> get(K k) {
        Set<V> result = data.get(k);
        return result != null ? result : empty;
    }

    @Override
    public void put(K k, V v) {
        // The lock serialises the read-modify-write on a key's set so that concurrent puts don't
        // lose values, and so that a put can't write back a set that remove(k) has taken out. get
        // doesn't lock because stored sets are immutable snapshots.
        synchronized (this) {
            ImmutableSet<V> existing = data.get(k);
            data.put(k, existing != null ? existing.with(v) : ImmutableSet.of(v));
        }
    }

    @Override
    public Set<V> remove(K k) {
        Set<V> result;
        synchronized (this) {
            result = data.remove(k);
        }
        return result != null ? result : empty;
    }

    @Override
    public boolean remove(K k, V v) {
        synchronized (this) {
            ImmutableSet<V> existing = data.get(k);
            if (existing == null) {
                return false;
            }
            ImmutableSet<V> removed = existing.without(v);
            // An unchanged instance is taken to mean v was not in the set.
            if (removed == existing) {
                return false;
            }
            // The key is dropped once its set is empty, so isEmpty() means no values at all.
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
