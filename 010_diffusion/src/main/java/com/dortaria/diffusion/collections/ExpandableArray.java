package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * An expandable array with a fixed starting position. No attempt is made at compacting the list by removing {@code null}
 * entries. It is thread-hostile. You must provide synchronisation yourself if there is any possibility of
 * thread-safety issues.
 * <p>
 * It is intended to be used for collections in which relatively few members are expected to be populated in the array
 * or even an array has huge capacity while expected many content of the array will be null.
 *
 * @param <E>
 *            The element type.
 */
@NotThreadSafe
public final class ExpandableArray<E> implements Iterable<E> {
    private static final int INITIAL_CAPACITY = 256;

    private Object[] elementData;

    /**
     * Constructor.
     */
    public ExpandableArray() {
        this(INITIAL_CAPACITY);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity
     *
     */
    public ExpandableArray(int initialCapacity) {
        elementData = new Object[initialCapacity];
    }

    /**
     * Compares by subtraction, in the manner of ArrayList.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elementData.length;
        if (minCapacity - oldCapacity > 0) {
            grow(minCapacity, oldCapacity);
        }
    }

    private void grow(int minCapacity, int oldCapacity) {
        // Grows by half again, e.g. 256 to 384; if that is still short, as for index 1000, it
        // grows to exactly 1001.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }
        elementData = Arrays.copyOf(elementData, newCapacity);
    }

    /**
     * Sets an element.
     *
     * @param i
     * @param e
     */
    public void set(int i, E e) {
        // Grows the array as needed; a negative index still throws ArrayIndexOutOfBoundsException.
        ensureCapacity(i + 1);
        elementData[i] = e;
    }

    /**
     * @param i
     * @param newValue
     * @return the previous value.
     */
    public E getAndSet(int i, E newValue) {
        // Reading out of range gives null, then set grows the array to hold the new value.
        E result = get(i);
        set(i, newValue);
        return result;
    }

    /**
     * @param i
     * @return the element or {@code null} if there isn't one.
     */
    public E get(int i) {
        // Out-of-range reads, including negative ones, return null and never grow the array.
        if (i < 0 || i >= elementData.length) {
            return null;
        }

        return this.<E>getUnchecked(i);
    }

    /**
     * @param i
     * @param defaultValue
     * @return the element or {@code defaultValue} if there isn't one (or if the aforementioned value is {@code null}).
     */
    public E getOrDefault(int i, E defaultValue) {
        E v = get(i);
        return v != null ? v : defaultValue;
    }

    /**
     * @param i
     * @return the element at the index, without a bounds check.
     */
    @SuppressWarnings("unchecked")
    public E getUnchecked(int i) {
        final E result = (E) elementData[i];
        return result;
    }

    /**
     * @param i
     * @param supplier
     * @return the element or the value returned from the supplier's {@link Supplier#get()} method.
     */
    public E computeIfAbsent(int i, Supplier<? extends E> supplier) {
        // Grows the array even when the supplier's value is already present.
        ensureCapacity(i + 1);
        E existing = getUnchecked(i);
        if (existing != null) {
            return existing;
        }
        E newValue = supplier.get();
        // A null from the supplier is stored, so the next call asks the supplier again.
        elementData[i] = newValue;
        return newValue;
    }

    /**
     * Linear scan over the whole capacity, skipping null slots; -1 means no more elements.
     */
    private int findNext(int old) {
        final int length = elementData.length;
        for (int i = old + 1; i < length; i++) {
            if (elementData[i] != null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // The iterator reads the live array, so values set ahead of the cursor during
            // iteration are seen.
            private int next = findNext(-1);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @SuppressWarnings({ "synthetic-access", "unchecked" })
            @Override
            public E next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }

                final E result = (E) getUnchecked(next);
                next = findNext(next);
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public void forEach(Consumer<? super E> action) {
        for (int i = findNext(-1); i >= 0; i = findNext(i)) {
            action.accept(this.<E>getUnchecked(i));
        }
    }
}
