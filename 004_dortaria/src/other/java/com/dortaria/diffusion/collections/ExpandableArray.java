package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Map ordered on positive integer key.
 *
 * @param <E> the value type
 */
@NotThreadSafe
public final class ExpandableArray<E> implements Iterable<E> {

	private static final int INITIAL_CAPACITY = 256;
	private Object[] elementData = new Object[INITIAL_CAPACITY];

	/**
	 * @param minCapacity desired array size
	 */
	public void ensureCapacity(final int minCapacity) {
		// overflow-conscious code
		int oldCapacity = elementData.length;
		// Grows by half, e.g. 256 becomes 384; if that is still too small it jumps straight to
		// minCapacity, so set(1000) on 256 slots gives 1001.
		if (minCapacity - oldCapacity > 0) {
			int newCapacity = oldCapacity + (oldCapacity >> 1);
			if (newCapacity - minCapacity < 0) {
				newCapacity = minCapacity;
			}
			elementData = Arrays.copyOf(elementData, newCapacity);
		}
	}

	/**
	 * Sets a value in the backing array extending as necessary.
	 *
	 * @param i the array element.
	 * @param e the value
	 */
	public void set(int i, E e) {
		// A negative i asks for no growth, so the store below throws
		// ArrayIndexOutOfBoundsException.
		ensureCapacity(i + 1);
		elementData[i] = e;
	}

	/**
	 * Get element from backing array.
	 *
	 * @param i the array element.
	 * @return the value
	 */
	public E get(int i) {
		// Indices past the end read as null rather than throwing; a negative index still throws.
		if (i < elementData.length) {
			@SuppressWarnings("unchecked")
			final E result = (E) elementData[i];
			return result;
		} else {
			return null;
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			// Starts the scan from slot 0; the iterator reads the live array, so growth during
			// iteration is seen.
			private int next = findNext(-1);

			@Override
			public boolean hasNext() {
				return next >= 0;
			}

			private int findNext(int old) {
				int length = elementData.length;
				for (int i = old + 1; i < length; i++) {
					// Null slots are skipped, so a stored null cannot be told apart from an unset
					// slot.
					if (elementData[i] != null) {
						next = i;
						return i;
					}
				}
				return -1;
			}

			@SuppressWarnings("unchecked")
			@Override
			public E next() {
				if (next < 0) {
					throw new NoSuchElementException();
				}
				final E result = (E) elementData[next];
				next = findNext(next);
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
