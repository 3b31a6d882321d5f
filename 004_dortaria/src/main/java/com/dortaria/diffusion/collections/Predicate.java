package com.dortaria.diffusion.collections;

/**
 * A boolean function.
 *
 * @param <V> argument type
 */
public interface Predicate<V> {
	/**
	 * Returns true when the value matches; withoutFirst removes the first such value.
	 */
	boolean test(V value);
}
