/*
 * Holds a set as a fixed array that no method changes. with, without, withoutFirst and withAll
 * return a new instance, or this same instance when nothing would change, which callers can test
 * by identity. The factories share one empty instance, and of removes duplicates through a
 * LinkedHashSet, keeping first-seen order. Membership is a linear equals scan, so operations cost
 * time proportional to size.
 */
package com.dortaria.diffusion.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A simple array-backed immutable set.
 *
 * @param <V> element type
 */
public final class ImmutableSet<V> extends AbstractSet<V> implements Serializable {
	private static final long serialVersionUID = 6572867770359003254L;
	private static final ImmutableSet<Object> EMPTY = new ImmutableSet<Object>(new Object[0]);

	public static <V> ImmutableSet<V> empty() {
		@SuppressWarnings("unchecked")
		final ImmutableSet<V> result = (ImmutableSet<V>) EMPTY;
		return result;
	}

	@SafeVarargs
	public static <V> ImmutableSet<V> of(V... elements) {
		final int length = elements.length;
		if (length == 0) {
			return empty();
		} else if (length == 1) {
			return new ImmutableSet<V>(elements);
		} else {
			// Two or more elements may repeat; the LinkedHashSet drops repeats in order, so of(a,
			// b, a) holds a, b.
			final Set<V> unique = new LinkedHashSet<V>(length);
			for (V v : elements) {
				unique.add(v);
			}
			return from(unique);
		}
	}

	public static <V> ImmutableSet<V> from(Set<? extends V> vs) {
		if (vs.isEmpty()) {
			return empty();
		} else if (vs instanceof ImmutableSet) {
			@SuppressWarnings("unchecked")
			final ImmutableSet<V> result = (ImmutableSet<V>) vs;
			return result;
		} else {
			@SuppressWarnings("unchecked")
			final V[] array = (V[]) vs.toArray();
			return new ImmutableSet<V>(array);
		}
	}

	public static <V> ImmutableSet<V> from(Collection<? extends V> vs) {
		if (vs.isEmpty()) {
			return empty();
		} else {
			@SuppressWarnings("unchecked")
			final V[] array = (V[]) vs.toArray();
			// Goes through of so that duplicates in a list are removed.
			return of(array);
		}
	}

	private final V[] array;

	private ImmutableSet(V[] array) {
		this.array = array;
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
				final int p = i++;
				if (p >= array.length) {
					throw new NoSuchElementException();
				} else {
					return array[p];
				}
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
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(o)) {
				return true;
			}
		}
		return false;
	}

	public ImmutableSet<V> with(V v) {
		if (contains(v)) {
			return this;
		} else {
			final V[] copy = Arrays.copyOf(array, array.length + 1);
			copy[array.length] = v;
			return new ImmutableSet<V>(copy);
		}
	}

	public ImmutableSet<V> without(final V v) {
		return withoutFirst(new Predicate<V>() {
			@Override
			public boolean test(V e) {
				return e.equals(v);
			}
		});
	}
	
	public ImmutableSet<V> withoutFirst(Predicate<V> predicate) {
		for (int i = 0; i < array.length; i++) {
			V e = array[i];
			if (predicate.test(e)) {
				// The copy keeps the elements before i, then the tail is shifted left over slot i.
				// Removing b from [a, b, c] copies [a, b], then overwrites index 1 with c, giving
				// [a, c].
				final V[] copy = Arrays.copyOf(array, array.length - 1);
				System.arraycopy(array, i + 1, copy, i, array.length - i - 1);
				return new ImmutableSet<V>(copy);
			}
		}
		return this;
	}

	public ImmutableSet<V> withAll(Collection<? extends V> v) {
		if (containsAll(v)) {
			return this;
		} else {
			// Sized for both inputs; adding this first keeps the existing order, with new elements
			// appended.
			final Set<V> temporary = new LinkedHashSet<V>(size() + v.size());
			temporary.addAll(this);
			temporary.addAll(v);
			return from(temporary);
		}
	}
}
