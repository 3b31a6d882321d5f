package com.dortaria.diffusion.collections;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.ObjectByteHashMap;
import com.carrotsearch.hppc.ObjectByteMap;
import com.carrotsearch.hppc.ObjectHashSet;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.ObjectObjectMap;
import com.carrotsearch.hppc.ObjectSet;

/**
 * Factory for creating HPPC collections.
 */
public final class HPPCFactory {

    /**
     * All members are static factory methods.
     */
    private HPPCFactory() {
        // Don't allow instantiation
    }

    /**
     * @return An IntSet.
     */
    public static IntSet createIntSet() {
        // Uses HPPC's default sizing. Where the element count is known, the sized overload avoids
        // repeated rehashing as the set fills.
        return new IntHashSet();
    }

    /**
     * Create an IntSet with the expected number of elements.
     *
     * @param expectedSize The expected number of elements.
     * @return An IntSet.
     */
    public static IntSet createIntSet(final int expectedSize) {
        // expectedSize counts elements, not buckets; HPPC sizes its buffers so that many elements
        // fit without a resize.
        return new IntHashSet(expectedSize);
    }

    /**
     * Create an ObjectSet.
     *
     * @param <T> The object type.
     * @return An ObjectSet.
     */
    public static <T> ObjectSet<T> createObjectSet() {
        return new ObjectHashSet<>();
    }

    /**
     * Create an ObjectSet with the expected number of elements.
     *
     * @param <T> The object type.
     * @param expectedElements The expected number of elements.
     * @return An ObjectSet.
     */
    public static <T> ObjectSet<T> createObjectSet(final int expectedElements) {
        return new ObjectHashSet<>(expectedElements);
    }

    /**
     * Create an IntObjectMap.
     *
     * @param <T> The object type.
     * @return An IntObjectMap.
     */
    public static <T> IntObjectMap<T> createIntObjectMap() {
        return new IntObjectHashMap<>();
    }

    /**
     * Create an ObjectIntMap.
     *
     * @param <T> The object type.
     * @return An ObjectIntMap.
     */
    public static <T> ObjectIntMap<T> createObjectIntMap() {
        return new ObjectIntHashMap<>();
    }

    /**
     * Create an ObjectByteMap with the expected number of elements and load factor.
     *
     * @param <T> The object type.
     * @param expectedElements The expected number of elements.
     * @param loadFactor The load factor.
     * @return An ObjectByteMap.
     */
    public static <T> ObjectByteMap<T> createObjectByteMap(final int expectedElements, final double loadFactor) {
        // loadFactor is passed through with no check here; range checking is left to the HPPC
        // constructor, which sizes the map from both arguments.
        return new ObjectByteHashMap<>(expectedElements, loadFactor);
    }

    /**
     * Create an ObjectObjectMap.
     *
     * @param <K> The key object type.
     * @param <V> The value object type.
     * @return An ObjectObjectMap.
     */
    public static <K, V> ObjectObjectMap<K, V> createObjectObjectHashMap() {
        return new ObjectObjectHashMap<>();
    }

    /**
     * Clone an IntObjectMap.
     *
     * @param <T> The object type.
     * @param map The map to clone.
     * @return An IntObjectMap.
     */
    public static <T> IntObjectMap<T> cloneMap(final IntObjectMap<T> map) {
        // The cast requires the map to be an IntObjectHashMap. Any other IntObjectMap
        // implementation throws ClassCastException instead of being cloned.
        return ((IntObjectHashMap<T>)map).clone();
    }
}
