/*
 * Hands out int values, reusing returned ones before counting up from 0. Recycled values are
 * pushed and polled at the head of a deque, so the most recently returned value comes back first.
 */
package com.dortaria.diffusion.collections;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * Int pool
 */
@NotThreadSafe
public final class IntegerPool {

	private final int maximum;
	private final Deque<Integer> recycled = new ArrayDeque<Integer>();
	private int peak = -1;

	public IntegerPool(int maximum) {
		this.maximum = maximum;
	}

	public int getMaximum() {
		return maximum;
	}

	public int getPeak() {
		return peak;
	}

	public int allocate() throws PoolExhaustedException {
		final Integer r = recycled.poll();
		if (r != null) {
			return r;
		}
		// peak is the last fresh value issued; with maximum 2, calls yield 0, 1, 2, then throw.
		if (peak >= maximum) {
			throw new PoolExhaustedException(maximum + " values allocated");
		}
		return ++peak;
	}

	public void recycle(int returned) {
		recycled.push(returned);
	}

	/**
	 * Exception for pool exhaustion.
	 */
	public static final class PoolExhaustedException extends UncheckedDiffusionException {

		private static final long serialVersionUID = 6146619916915400680L;

		private PoolExhaustedException(String message) {
			super(message);
		}
	}
}
