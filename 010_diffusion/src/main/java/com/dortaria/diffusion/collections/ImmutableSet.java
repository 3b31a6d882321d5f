package com.dortaria.diffusion.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Generic thread-safe immutable set of elements. This implementation is not intended to hold null elements. The
 * ordering of elements is taken from collections from which they are constructed and new elements appended to the end.
 *
 * @param <V>
 *            The type of element.
 */
public class ImmutableSet<V> extends AbstractSet<V> implements Serializable {

    private static final long serialVersionUID = 6572867770359003254L;
    /**
     * One instance serves every element type; the unchecked cast in empty() holds only because it
     * has no elements.
     */
    private static final ImmutableSet<Object> EMPTY = new Empty();
    private final V[] array;

    /**
     * @return an empty set.
     */
    @SuppressWarnings("unchecked")
    public static <V> ImmutableSet<V> empty() {
        return (ImmutableSet<V>) EMPTY;
    }

    /**
     * @param elements
     * @return the de-duplicated set of the given elements.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <V> ImmutableSet<V> of(V... elements) {
        final int length = elements.length;
        if (length == 0) {
            return empty();
        }

        if (length == 1) {
            // The caller's varargs array is kept without a copy, so later writes to it show
            // through this set.
            return new ImmutableSet<V>(elements);
        }

        // LinkedHashSet drops later duplicates and keeps first-occurrence order.
        final Set<V> unique = new LinkedHashSet<V>(length);
        for (V v : elements) {
            unique.add(v);
        }

        return new ImmutableSet<V>(collectionToArray(unique));
    }

    /**
     * @param vs
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> ImmutableSet<V> from(Set<? extends V> vs) {
        if (vs.isEmpty()) {
            return empty();
        }

        // Already immutable, so it is returned as is.
        if (vs instanceof ImmutableSet) {
            return safeCast((ImmutableSet) vs);
        }

        // A Set has no duplicates, so no de-duplication pass is needed.
        return new ImmutableSet<>(collectionToArray(vs));
    }

    /**
     * Construct a new immutable set from a collection.
     *
     * @param vs
     *            non-null collection, not containing nulls
     */
    public static <V> ImmutableSet<V> from(Collection<? extends V> vs) {
        final int size = vs.size();
        if (size == 0) {
            return empty();
        }

        if (size == 1) {
            // One element cannot repeat, so the LinkedHashSet pass is skipped.
            return new ImmutableSet<V>(collectionToArray(vs));
        }

        return new ImmutableSet<V>(collectionToArray(new LinkedHashSet<>(vs)));
    }

    /**
     * Returns the elements of the provided collection as an array.
     * @param vs
     *            non-null collection, not containing nulls
     */
    @SuppressWarnings("unchecked")
    protected static final <V> V[] collectionToArray(Collection<? extends V> vs) {
        if (vs instanceof ImmutableSet) {
            // Returns the backing array itself, not a copy; instances share it and never write to
            // it after construction.
            return ((ImmutableSet<V>) vs).array;
        }

        // The runtime type is Object[] whatever V is; the cast is unchecked.
        V[] result = (V[]) vs.toArray();
        return result;
    }

    @SuppressWarnings("unchecked")
    protected static final <V> ImmutableSet<V> safeCast(ImmutableSet<? extends V> vs) {
        return (ImmutableSet<V>) vs;
    }

    /**
     * Construct a new immutable set of elements. There are no guarantees this method doesn't modify the input array so
     * don't pass an array you might want to modify later.
     *
     * @param array
     */
    protected ImmutableSet(final V[] array) {
        this.array = array;
    }

    protected final V[] array() {
        return array;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < array.length;
            }

            @Override
            public V next() {
                // The index advances before the check, so calls past the end keep throwing
                // NoSuchElementException.
                final int p = i++;
                if (p >= array.length) {
                    throw new NoSuchElementException();
                }
                return array[p];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public boolean contains(Object o) {
        // Linear O(n) scan; no hashing is used.
        for (V v : array) {
            if (Objects.equals(v, o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object[] toArray() {
        return Arrays.copyOf(array, array.length);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        if (a.length < array.length) {
            return Arrays.copyOf(array, array.length, (Class<? extends T[]>) a.getClass());
        }

        return super.toArray(a);
    }

    public ImmutableSet<V> with(V v) {
        // Returns this when the value is present, so callers can detect no change by identity;
        // otherwise the value is appended at the end.
        if (contains(v)) {
            return this;
        }

        V[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = v;
        return new ImmutableSet<>(copy);
    }

    /**
     * @param v
     * @return a new set without the given value (the identical set if the value was not found).
     */
    public ImmutableSet<V> without(V v) {
        // Set elements are unique, so removing the first match removes the only one.
        return withoutFirst(e -> e.equals(v));
    }

    /**
     * @param predicate
     * @return a new set without elements matched by the given predicate. O(n).
     */
    public ImmutableSet<V> without(Predicate<? super V> predicate) {
        V[] remaining = arrayWithout(predicate);
        // An identical array means nothing matched, so this set is returned unchanged.
        return remaining == array ? this : new ImmutableSet<>(remaining);
    }

    protected final V[] arrayWithout(Predicate<? super V> predicate) {
        // The copy is made only at the first match; before that, kept elements already sit at
        // their index j.
        V[] temporary = null;
        int j = 0;
        for (V v : array) {
            if (!predicate.test(v)) {
                if (temporary != null) {
                    temporary[j] = v;
                }
                j++;
            } else if (temporary == null) {
                temporary = Arrays.copyOf(array, array.length);
            }
        }
        // For [a, b, c] without b, j ends at 2 and the result is [a, c].
        return temporary == null ? array : Arrays.copyOf(temporary, j);
    }

    /**
     * @param predicate
     * @return a new set without the first element matched by the given predicate. O(n).
     */
    public ImmutableSet<V> withoutFirst(Predicate<? super V> predicate) {
        V[] remaining = arrayWithoutFirst(predicate);
        return remaining == array ? this : new ImmutableSet<>(remaining);
    }

    protected final V[] arrayWithoutFirst(Predicate<? super V> predicate) {
        for (int i = 0; i < array.length; i++) {
            if (predicate.test(array[i])) {
                return arrayWithout(array, i);
            }
        }
        return array;
    }

    protected static final <V> V[] arrayWithout(V[] source, int i) {
        V[] result = Arrays.copyOf(source, source.length - 1);
        // For length 4 and i = 1, the result holds source[0], then source[2..3] moved down one
        // place.
        System.arraycopy(source, i + 1, result, i, result.length - i);
        return result;
    }

    /**
     * Generates new set with the the elements from the given collection appended, without duplicates.
     *
     * @param vs
     * @return a new immutable set augmented by the given collection
     */
    public ImmutableSet<V> withAll(Collection<? extends V> vs) {
        // Returns this when nothing is new, avoiding a copy.
        if (containsAll(vs)) {
            return this;
        }
        // Existing elements keep their order and new ones follow in the order of vs.
        Set<V> temporary = new LinkedHashSet<>(size() + vs.size());
        temporary.addAll(this);
        temporary.addAll(vs);
        return new ImmutableSet<>(collectionToArray(temporary));
    }

    /**
     * Dummy empty set for efficiency and code reduction.
     */
    private static final class Empty extends ImmutableSet {
        private static final long serialVersionUID = -8322723896851598648L;

        private Empty() {
            super(new Object[0]);
        }

        @Override
        public Iterator<Object> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public boolean contains(Object obj) {
            return false;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean containsAll(Collection c) {
            return c.isEmpty();
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Object[] toArray(Object[] a) {
            // Following the Collection contract, the slot after the last element, here slot 0, is
            // set to null.
            if (a.length > 0) {
                a[0] = null;
            }
            return a;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void forEach(Consumer action) {
            Objects.requireNonNull(action);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public boolean removeIf(Predicate filter) {
            Objects.requireNonNull(filter);
            return false;
        }

        @Override
        public Spliterator<Object> spliterator() {
            return Spliterators.emptySpliterator();
        }
    }
}
