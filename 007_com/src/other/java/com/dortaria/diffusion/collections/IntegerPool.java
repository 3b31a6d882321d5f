package com.dortaria.diffusion.collections;

import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * A pool of integers.
 *
 */
@NotThreadSafe
public final class IntegerPool
{
	private final int maximum;
	private final Deque<Integer> recycled;
	private int peak;

	/**
	 * Constructor.
	 *
	 * @param maximum the maximum value.
	 */
	public IntegerPool(int maximum)
	{
		// Starting at -1 makes the first fresh value 0.
		peak = -1;
		recycled = new ArrayDeque<>();
		this.maximum = maximum;
	}

	/**
	 * Get the maximum value that can be allocated.
	 *
	 * @return the maximum allocatable value.
	 */
	public int getMaximum()
	{
		return maximum;
	}

	/**
	 * Get the highest value that has been allocated.
	 *
	 * @return the peak value.
	 */
	public int getPeak()
	{
		return peak;
	}

	/**
	 * Allocate a value from the pool.
	 *
	 * @return The allocated value.
	 * @throws PoolExhaustedException if no more values can be allocated.
	 */
	public int allocate() throws PoolExhaustedException
	{
		// Recycled values are reused before new ones. Push and poll both act on the head, so the
		// most recently recycled value comes back first.
		Integer r = recycled.poll();

		if (r != null)
		{
			return r.intValue();
		}

		// Fresh values run from 0 to maximum inclusive; for example, a maximum of 2 allows 0, 1
		// and 2.
		if (peak >= maximum)
		{
			throw new PoolExhaustedException(maximum + " values allocated");
		}

		return ++peak;
	}

	/**
	 * Recycle a previously allocated value.
	 *
	 * @param returned The value to recycle.
	 */
	public void recycle(int returned)
	{
		// Values are not checked here. Recycling the same value twice lets allocate return it
		// twice, and peak is never lowered.
		recycled.push(Integer.valueOf(returned));
	}

	/**
	 * Error representing the pool being exhausted.
	 */
	public static final class PoolExhaustedException extends com.dortaria.diffusion.exceptions.Error
	{
		private static final long serialVersionUID = 6146619916915400680L;

		private PoolExhaustedException(String message)
		{
			super(message);
		}
	}
}
