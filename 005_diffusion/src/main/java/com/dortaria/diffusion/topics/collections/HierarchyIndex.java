package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Provides hierarchy queries, transformations and folding operations.
 *
 * @param <T> value type
 */
public interface HierarchyIndex<T> extends HierarchyIndexView<T> {

    /**
     * Add/replace value at {@code path}.
     * @param path to place value
     * @param value payload
     * @return old value for {@code path}
     */
    T put(String path, T value);

    /**
     * If no value already at {@code path}, add it.
     * @param path to place value
     * @param value payload
     * @return existing value for {@code path} (or null if added)
     */
    T putIfAbsent(String path, T value);

    /**
     * If no descendants for {@code path}, add it. Note that unlike {@link #putIfAbsent} this
     * will only consider descendants, any existing value here will be replaced.
     * @param path to place value
     * @param value payload
     * @return Pair of existing value for closest existing ancestor and path to which it was bound, or null if added.
     */
    Pair<T, String> putIfBranchAbsent(String path, T value);

    /**
     * Remove the entry at {@code path}.
     * @param path to retrieve value from
     * @param filter to select if value should be removed
     * @return existing value at {@code path} (even if not removed)
     */
    T remove(String path, Predicate<T> filter);

    /**
     * Update the mapping for {@code path}.
     * @param path to update
     * @param mapper to update with
     * @return the new associated value
     */
    T compute(String path, Function<? super T, ? extends T> mapper);

    /**
     * Update the mapping for the closest match to {@code path}.
     * @param path to search by
     * @param mapper to update with
     * @return the new associated value
     */
    T findAndCompute(String path, BiFunction<String, ? super T, ? extends T> mapper);

    /**
     * Refresh payload for all mapped paths.
     * @param mapper to update payloads with
     */
    void recompute(Function<? super T, ? extends T> mapper);

    /**
     * Refresh payload for all mapped paths in {@code maskedPath}, skipping any descendant paths selected by
     * {@code ignoredDescendantPaths}.
     * @param maskedPath to recompute
     * @param ignoredDescendantPaths to exclude from recalculation
     * @param reduceAscending with {@link ValueNode#path()} and last value in {@code maskedPath}
     * @param reduceTowardDescending within {@code maskedPath}
     */
    void recomputeRegion(
        String maskedPath,
        Predicate<String> ignoredDescendantPaths,
        BiFunction<String, ? super T, ? extends T> reduceAscending,
        BiFunction<String, ? super T, ? extends T> reduceTowardDescending
    );

    /**
     * Transform all values in the hierarchy to another type.
     * <p> After this action no values may be retained and this instance should only be used for (further transformation)
     * into some other mutable index type.
     * <p> Implementations should just reuse internal data structures for efficiency.
     * @param mapper to change value type of this index.
     * @param <V> value type of a transformed index
     * @return costless index transformed by {@code mapper}
     */
    <V> HierarchyIndex<V> transformAndClear(Function<T, V> mapper);

}
