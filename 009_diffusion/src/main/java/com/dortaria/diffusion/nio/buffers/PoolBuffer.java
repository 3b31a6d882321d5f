package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.exceptions.DiffusionException;

import java.nio.ByteBuffer;

/**
 * A virtual Buffer that can only be accessed from one thread but gets automatically recycled by the
 * {@link ByteBuffers}.
 * <p>
 * If an Application has to keep a package of data that has been 'passed on', it needs to call the {@link #createBuffer}
 * method - this will create another buffer that is recycled later on.
 */
public abstract class PoolBuffer
{
	/**
	 * The Byte Buffer Pool this {@link PoolBuffer} was created from.
	 */
	ByteBufferPool thePool;

	/**
	 * The {@link ByteBuffer} associated with this {@link PoolBuffer}.
	 */
	ByteBuffer theByteBuffer;

	/**
	 * Package-private constructor.
	 *
	 * @param pool
	 *            The pool to get a new buffer from.
	 * @throws DiffusionException
	 *             If a buffer could not be allocated.
	 */
	PoolBuffer(ByteBufferPool pool) throws DiffusionException
	{
		thePool = pool;
		// The buffer is taken during construction. An allocation failure propagates out of the
		// constructor, so no instance exists without a buffer having been obtained.
		theByteBuffer = pool.getByteBuffer();
	}

	/**
	 * Returns the pool this {@link PoolBuffer} was created from.
	 *
	 * @return The pool this {@link PoolBuffer} was created from.
	 */
	public ByteBufferPool getPool()
	{
		return thePool;
	}

	/**
	 * Returns the {@link ByteBuffer} associated with this {@link PoolBuffer} - this may be null if it has already been
	 * recycled.
	 *
	 * @return The {@link ByteBuffer} associated with this {@link PoolBuffer}.
	 */
	public ByteBuffer getByteBuffer()
	{
		// Caching subclasses set this to null on recycle, so callers must handle null after
		// recycling.
		return theByteBuffer;
	}

	/**
	 * Creates a new {@link PoolBuffer} from the same pool as this does and returns this one instead.
	 *
	 * @return A new pool Buffer instance based on the same pool.
	 * @throws DiffusionException
	 *             If a buffer could not be allocated.
	 */
	public abstract PoolBuffer createBuffer() throws DiffusionException;

	/**
	 * Returns the {@link #theByteBuffer} to the {@link #thePool} and remove this reference to it.
	 */
	public void recycle()
	{
		// Does nothing here; subclasses that cache buffers override this
	}

	/**
	 * Returns a string containing summary of the current state of this {@link PoolBuffer}.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Pool Buffer (Pool=");
		sb.append(thePool.getName());
		sb.append(", position=");
		sb.append(theByteBuffer.position());
		sb.append(", limit=");
		sb.append(theByteBuffer.limit());
		sb.append(", capacity=");
		sb.append(theByteBuffer.capacity());
		sb.append(")");

		return sb.toString();
	}

}
