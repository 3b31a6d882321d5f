package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Index of values by a slash-delimited path.
 *
 * @param <T> type of values to index
 */
public interface HierarchyIndex<T> {

    /**
     * Filter for {@link #remove(String, Filter)} method.
     *
     * @param <T> type of item to filter
     */
    public interface Filter<T> {

        /**
         * @param value the item to test
         * @return true if this item passes the filter
         */
        public boolean accept(T value);
    }

    /**
     * Returns the first item in the index with a path that matches a prefix of the given path.
     *
     * @param path
     *            a slash-delimited path
     *
     * @return the first item on the path or {@code null} if none
     */
    public T findFirst(String path);

    /**
     * Returns the first item in the index with a path that matches a prefix of the given path and the path itself
     * which may be shorter.
     *
     * @param path
     *            a slash-delimited path
     *
     * @return the first item on the path with the path or {@code null} if none. Returned path may be different to the
     *         supplied path.
     */
    public Pair<T, String> findFirstWithPath(String path);

    /**
     * Returns the last item in the index with a path that matches a prefix of the given path.
     *
     * @param path
     *            a slash-delimited path
     *
     * @return the last item on the path or {@code null} if none
     */
    public T findLast(String path);

    /**
     * Returns the last item in the index with a path that matches a prefix of the given path and the path itself
     * which may be shorter.
     *
     * @param path
     *            a slash-delimited path
     *
     * @return the last item on the path with the path or {@code null} if none. Returned path may be different to the
     *         supplied path.
     */
    public Pair<T, String> findLastWithPath(String path);

    /**
     * Returns the tree item at the given path.
     *
     * In other words, the path in the tree must exactly match the given path for an item to be returned.
     *
     * @param path
     *            a slash-delimited path
     *
     * @return the item at the path or {@code null} if none.
     */
    public T get(String path);

    /**
     * Return {@code true} if there are any nodes under this path.
     *
     * @param path
     *            a slash-delimited path
     * @return {@code true} if there are descendent nodes of the given path
     */
    public boolean hasDescendants(String path);

    /**
     * Puts a new item in the index if one is not present at the same path.
     *
     * @param path
     *            a slash-delimited path
     * @param value
     *            a value
     * @return the existing value, or {@code null} if the new value was stored.
     */
    public T putIfAbsent(String path, T value);

    /**
     * Remove an item in the index if the filter accepts it.
     *
     * @param path
     *            a slash-delimited path
     * @param filter
     *            a filter
     * @return the removed value, or {@code null} if nothing was removed
     */
    public T remove(String path, Filter<T> filter);

    /**
     * @return the size of the hierarchy - i.e. the count of all items in the tree
     */
    public int size();

}
