/*
 * Wraps a HierarchyIndexImpl and returns a fixed default value wherever one of its lookups would
 * give null. Writes, removal, descendant checks, size and text pass straight through to the inner
 * index. This wrapper never stores the default itself, so size counts only values that were put.
 */
package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * A "default" implementation of a {@link HierarchyIndex} that returns a specified default value
 * instead of nulls.
 */
public class DefaultHierarchyIndex<T> implements HierarchyIndex<T> {

    private final HierarchyIndex<T> internal = new HierarchyIndexImpl<>();
    private final T defaultValue;

    /**
     * Constructor.
     *
     * @param defaultValue the value to return if no match
     */
    public DefaultHierarchyIndex(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public T findFirst(String path) {
        return nullCheck(internal.findFirst(path));
    }

    @Override
    public Pair<T, String> findFirstWithPath(String path) {
        // A missing match yields a pair of the default and the path exactly as the caller gave it,
        // not the canonical form the inner index uses.
        return nullCheck(internal.findFirstWithPath(path), path);
    }

    @Override
    public T findLast(String path) {
        return nullCheck(internal.findLast(path));
    }

    @Override
    public Pair<T, String> findLastWithPath(String path) {
        return nullCheck(internal.findLastWithPath(path), path);
    }

    @Override
    public T get(String path) {
        return nullCheck(internal.get(path));
    }

    @Override
    public boolean hasDescendants(String path) {
        return internal.hasDescendants(path);
    }

    @Override
    public T putIfAbsent(String path, T value) {
        // The inner result is returned as is, so null here still means the value was stored, and
        // the default is not substituted.
        return internal.putIfAbsent(path, value);
    }

    @Override
    public T remove(String path, HierarchyIndex.Filter<T> filter) {
        return internal.remove(path, filter);
    }

    @Override
    public int size() {
        return internal.size();
    }

    @Override
    public String toString() {
        return internal.toString();
    }

    private T nullCheck(T val) {
        // With a null default, these lookups behave exactly like the inner index.
        return null == val ? defaultValue : val;
    }

    private Pair<T, String> nullCheck(Pair<T, String> val, String path) {
        if (val == null) {
            return Pair.of(defaultValue, path);
        }
        return val;
    }
}
