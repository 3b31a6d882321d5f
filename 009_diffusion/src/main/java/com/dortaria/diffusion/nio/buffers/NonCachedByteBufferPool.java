package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferType;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;

import java.nio.ByteBuffer;

/**
 * A pool of NIO ByteBuffers that is not actually a pool at all - it will just create a new buffer each time one is
 * asked for.
 * <p>
 * This can be used when it is not possible or desirable to cache the returned buffers for reuse.
 */
public class NonCachedByteBufferPool extends ByteBufferPool
{

	/**
	 * Create a new Byte Buffer Pool that does not cache Byte Buffers once they have been used.
	 *
	 * @param name
	 *            The name of the pool.
	 * @param type
	 *            The type of Byte Buffers to use.
	 * @param bufferSize
	 *            The size of the buffers to use in bytes.
	 * @throws APIException
	 *             If the pool could not be created.
	 */
	public NonCachedByteBufferPool(String name, BufferType type, int bufferSize) throws APIException
	{
		super(name, type, bufferSize);
	}

	@Override
	public ByteBuffer getByteBuffer() throws DiffusionException
	{
		try
		{
			// Every call allocates a new buffer. Any Throwable, including OutOfMemoryError, is
			// logged and rethrown as DiffusionException.
			return createNativeBuffer();
		}
		catch (Throwable t)
		{
			Logs.getLogger().severe("Unable to allocate a new '" + getName() + "' Byte Buffer", t);
			throw new DiffusionException("Unable to allocate a new '" + getName() + "' Byte Buffer", t);
		}
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void returnByteBuffer(ByteBuffer buffer)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void tidy()
	{
	}

	/**
	 * Always returns zero.
	 */
	@Override
	public int getNumberInUse()
	{
		// Buffers are neither tracked nor cached, so this count and the pool size always stay
		// zero.
		return 0;
	}

	/**
	 * Always returns zero.
	 */
	@Override
	public int getSize()
	{
		return 0;
	}

	/**
	 * Always returns zero.
	 */
	@Override
	public String getTotalAllocatedSize()
	{
		return "0";
	}

	@Override
	public PoolBuffer getBuffer() throws DiffusionException
	{
		return new NonCachedPoolBuffer(this);
	}

}
