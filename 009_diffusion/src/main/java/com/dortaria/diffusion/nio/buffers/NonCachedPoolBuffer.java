package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.exceptions.DiffusionException;

/**
 * A pool buffer that can only be accessed from one thread but does not get automatically recycled.
 */
public class NonCachedPoolBuffer extends PoolBuffer
{

	/**
	 * Package-private constructor - new instances can only be created via a {@link ByteBufferPool}.
	 *
	 * @param pool
	 *            The pool to get a new buffer from.
	 * @throws DiffusionException
	 *             If a buffer could not be allocated.
	 */
	NonCachedPoolBuffer(ByteBufferPool pool) throws DiffusionException
	{
		super(pool);
	}

	/**
	 * Implements the method defined in {@link PoolBuffer#createBuffer}.
	 */
	@Override
	public PoolBuffer createBuffer() throws DiffusionException
	{
		// The new instance takes a new buffer from the same pool. The current buffer is not handed
		// back, because recycle here is the no-op from PoolBuffer.
		return new NonCachedPoolBuffer(thePool);
	}
}
