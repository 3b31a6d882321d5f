package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A read-only view of the hierarchy index.
 */
public interface HierarchyIndexView<T> {

    /**
     * Names alone do not show how find, findWithPath and findWithDescendantPaths differ from get,
     * so check their implementations before relying on either.
     */
    T find(String path);

    Pair<T, String> findWithPath(String path);

    Pair<T, Set<String>> findWithDescendantPaths(String path);

    /**
     * Returns the value associated with this path.
     */
    T get(String path);

    /**
     * Returns the default value of this hierarchy.
     */
    T getDefaultValue();

    /**
     * Reports whether there is an entry for the path, and whether the path has descendants with entries.
     */
    HasEntry hasEntry(String path);

    /**
     * Performs an action for each path and value in the index.
     */
    void forEach(BiConsumer<String, ? super T> consumer);

    void forEachWithExcludedPaths(RegionConsumer<? super T> consumer);

    <A> A forwardReduce(String path, A initial, Reducer<A, ? super T> reducer);

    <A> A reverseReduce(String path, A initial, Reducer<A, ? super T> reducer);

    <A> A reduce(InternalTopicSelector selection, A initial, Reducer<A, ? super T> reducer);

    Stream<T> reverseValues(String path);

    Stream<T> forwardValues(String path);

    Stream<T> descendants(String path);

    /**
     * Returns how many key-value pairs are in this view.
     */
    int size();

    /**
     * Returns {@code true} if this view contains no key-value pairs.
     */
    boolean isEmpty();

    /**
     * Whether a path has an entry, and whether it has descendants with entries.
     */
    enum HasEntry {
        /**
         * The four constants cover every combination of the two flags. hasEntry() and
         * hasDescendants() test constant identity, so any new constant must also be added to
         * whichever checks apply.
         */
        NO_ENTRY_NO_DESCENDANTS,
        NO_ENTRY_HAS_DESCENDANTS,
        HAS_ENTRY_NO_DESCENDANTS,
        HAS_ENTRY_HAS_DESCENDANTS;

        /**
         * @return whether the path has an entry.
         */
        public boolean hasEntry() {
            return this == HAS_ENTRY_NO_DESCENDANTS || this == HAS_ENTRY_HAS_DESCENDANTS;
        }

        /**
         * @return whether the path has descendants with entries.
         */
        public boolean hasDescendants() {
            return this == NO_ENTRY_HAS_DESCENDANTS || this == HAS_ENTRY_HAS_DESCENDANTS;
        }
    }

    /**
     * Folds a path and its value into an accumulated result.
     */
    @FunctionalInterface
    interface Reducer<A, T> {
        /**
         * Returns the accumulator for the next call. The first call receives the initial value
         * given to the reduce methods.
         */
        A apply(A a, String path, T value);
    }

    @FunctionalInterface
    interface RegionConsumer<T> {
        /**
         * Receives a region's path, the value chosen for it, the path that value came from, and a
         * test for paths excluded from the region.
         */
        void accept(String domainOrPartitionPath, T valueSelected, String selectionPath, Predicate<String> isExcluded);
    }
}
