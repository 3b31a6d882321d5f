package com.dortaria.diffusion.utils.function;

/**
 * @param <T> the type of the first argument to the operation
 * @param <U> the type of the second argument to the operation
 *
 */
public interface BiConsumer<T, U> {

	/**
	 * Acts on both arguments and returns nothing.
	 */
	void accept(T t, U u);

}
