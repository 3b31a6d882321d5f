package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.exceptions.DiffusionException;

import java.nio.ByteBuffer;

/**
 * A pool buffer that can only be accessed from one thread but gets automatically recycled by the {@link ByteBuffers} in
 * certain conditions.
 */
public class CachedPoolBuffer extends PoolBuffer
{

	/**
	 * Package-private constructor - new instances can only be created via a {@link ByteBufferPool}.
	 *
	 * @param pool
	 *            The pool to use to create this reusable buffer.
	 * @throws DiffusionException
	 *             If a buffer could not be allocated.
	 */
	CachedPoolBuffer(ByteBufferPool pool) throws DiffusionException
	{
		super(pool);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// A buffer that is dropped without being recycled still goes back to its pool when this
		// object is collected.
		recycle();
	}

	/**
	 * Implements the {@link PoolBuffer#recycle()} method.
	 */
	@Override
	public void recycle()
	{
		ByteBuffer buffer = theByteBuffer;

		// If the buffer is not null, return it to the pool.
		if (buffer != null)
		{
			thePool.returnByteBuffer(buffer);
			// Clearing the reference makes a second recycle, including the one from finalize, do
			// nothing. getByteBuffer then returns null.
			theByteBuffer = null;
		}
	}

	/**
	 * Implements the method defined in {@link PoolBuffer}.
	 */
	@Override
	public PoolBuffer createBuffer() throws DiffusionException
	{
		return new CachedPoolBuffer(thePool);
	}
}
