package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

/**
 * Generic thread-safe immutable set of elements held in their natural
 * order. The elements must be {@link Comparable} with each other; two
 * elements that compare as equal are the same element. This implementation
 * is not intended to hold null elements.
 *
 * @param <V>
 *            The type of element.
 */
public final class ImmutableSortedSet<V> extends ImmutableSet<V> implements SortedSet<V> {

    private static final long serialVersionUID = 1L;

    private static final ImmutableSortedSet<Object> EMPTY = new ImmutableSortedSet<>(new Object[0]);

    /**
     * @return an empty set.
     */
    @SuppressWarnings("unchecked")
    public static <V> ImmutableSortedSet<V> empty() {
        return (ImmutableSortedSet<V>) EMPTY;
    }

    /**
     * @param elements
     * @return the de-duplicated, sorted set of the given elements.
     */
    @SafeVarargs
    public static <V> ImmutableSortedSet<V> of(V... elements) {
        return sorted(Arrays.copyOf(elements, elements.length));
    }

    /**
     * @param vs
     *            non-null set, not containing nulls
     * @return the sorted set of the given elements.
     */
    public static <V> ImmutableSortedSet<V> from(Set<? extends V> vs) {
        return from((Collection<? extends V>) vs);
    }

    /**
     * @param vs
     *            non-null collection, not containing nulls
     * @return the de-duplicated, sorted set of the given elements.
     */
    @SuppressWarnings("unchecked")
    public static <V> ImmutableSortedSet<V> from(Collection<? extends V> vs) {
        if (vs instanceof ImmutableSortedSet) {
            return (ImmutableSortedSet<V>) vs;
        }
        return sorted((V[]) vs.toArray());
    }

    /**
     * Sorts the array in place and drops the repeats.
     */
    private static <V> ImmutableSortedSet<V> sorted(V[] array) {
        if (array.length == 0) {
            return empty();
        }
        Arrays.sort(array);
        int j = 1;
        for (int i = 1; i < array.length; i++) {
            if (compare(array[j - 1], array[i]) != 0) {
                array[j++] = array[i];
            }
        }
        return new ImmutableSortedSet<>(j == array.length ? array : Arrays.copyOf(array, j));
    }

    @SuppressWarnings("unchecked")
    private static <V> int compare(V a, V b) {
        return ((Comparable<? super V>) a).compareTo(b);
    }

    private ImmutableSortedSet(V[] array) {
        super(array);
    }

    @Override
    public boolean contains(Object o) {
        return o != null && Arrays.binarySearch(array(), o) >= 0;
    }

    @Override
    public ImmutableSortedSet<V> with(V v) {
        final V[] array = array();
        final int i = Arrays.binarySearch(array, v);
        if (i >= 0) {
            return this;
        }
        final int insertion = -i - 1;
        final V[] copy = Arrays.copyOf(array, array.length + 1);
        System.arraycopy(array, insertion, copy, insertion + 1, array.length - insertion);
        copy[insertion] = v;
        return new ImmutableSortedSet<>(copy);
    }

    @Override
    public ImmutableSortedSet<V> without(V v) {
        final V[] array = array();
        final int i = Arrays.binarySearch(array, v);
        return i < 0 ? this : new ImmutableSortedSet<>(arrayWithout(array, i));
    }

    @Override
    public ImmutableSortedSet<V> without(Predicate<? super V> predicate) {
        final V[] remaining = arrayWithout(predicate);
        return remaining == array() ? this : new ImmutableSortedSet<>(remaining);
    }

    @Override
    public ImmutableSortedSet<V> withoutFirst(Predicate<? super V> predicate) {
        final V[] remaining = arrayWithoutFirst(predicate);
        return remaining == array() ? this : new ImmutableSortedSet<>(remaining);
    }

    @Override
    public ImmutableSortedSet<V> withAll(Collection<? extends V> vs) {
        if (containsAll(vs)) {
            return this;
        }
        final V[] array = array();
        final V[] all = Arrays.copyOf(array, array.length + vs.size());
        int i = array.length;
        for (V v : vs) {
            all[i++] = v;
        }
        return sorted(all);
    }

    /**
     * @return null, the elements are in their natural order
     */
    @Override
    public Comparator<? super V> comparator() {
        return null;
    }

    @Override
    public V first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return array()[0];
    }

    @Override
    public V last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        final V[] array = array();
        return array[array.length - 1];
    }

    @Override
    public SortedSet<V> subSet(V fromElement, V toElement) {
        if (compare(fromElement, toElement) > 0) {
            throw new IllegalArgumentException("fromElement > toElement");
        }
        return range(fromElement, toElement);
    }

    @Override
    public SortedSet<V> headSet(V toElement) {
        return range(null, toElement);
    }

    @Override
    public SortedSet<V> tailSet(V fromElement) {
        return range(fromElement, null);
    }

    /**
     * @return the elements from the first, inclusive, to the second,
     *         exclusive; a null bound is open
     */
    private ImmutableSortedSet<V> range(V fromElement, V toElement) {
        final V[] array = array();
        final int from = fromElement == null ? 0 : insertionPoint(array, fromElement);
        final int to = toElement == null ? array.length : insertionPoint(array, toElement);
        return from >= to ? empty() : new ImmutableSortedSet<>(Arrays.copyOfRange(array, from, to));
    }

    private static <V> int insertionPoint(V[] array, V v) {
        final int i = Arrays.binarySearch(array, v);
        return i >= 0 ? i : -i - 1;
    }
}
