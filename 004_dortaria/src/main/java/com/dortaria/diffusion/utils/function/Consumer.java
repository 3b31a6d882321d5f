package com.dortaria.diffusion.utils.function;

/**
 * @param <T> the type of the input to the operation
 *
 */
public interface Consumer<T> {

	/**
	 * Acts on the value and returns nothing.
	 */
	void accept(T value);

}
