package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.BufferType;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class to manage a pool of NIO ByteBuffers that are cached for reuse once returned.
 * <p>
 * The pool can manage 'heap buffers' or 'direct buffers'.
 */
public class CachedByteBufferPool extends ByteBufferPool
{

	/**
	 * The number of Byte Buffers allocated by this pool.
	 */
	private AtomicInteger theNumberOfBuffersAllocated = new AtomicInteger(0);

	/**
	 * The cache of Byte Buffers allocated from this pool.
	 */
	private ByteBufferCache theCache = new ByteBufferCache();

	/**
	 * Creates a new {@link CachedByteBufferPool} that uses 'heap' or 'direct' nio {@link ByteBuffer}s.
	 *
	 * @param name
	 *            The name of the ByteBuffer Pool.
	 * @param type
	 *            The kind of Byte Buffers allocated by this pool.
	 * @param bufferSize
	 *            The size of each Buffer in bytes.
	 * @throws APIException
	 *             If the pool could not be created.
	 */
	public CachedByteBufferPool(String name, BufferType type, int bufferSize) throws APIException
	{
		super(name, type, bufferSize);
	}

	@Override
	boolean isCached()
	{
		return true;
	}

	/**
	 * Implements the method defined in {@link ByteBufferPool#getByteBuffer}.
	 */
	@Override
	public ByteBuffer getByteBuffer() throws DiffusionException
	{
		// A null result means the cache is empty, and only then is a new buffer created.
		ByteBuffer buffer = theCache.get();

		if (buffer == null)
		{
			try
			{
				// A new ByteBuffer needs to be created.
				buffer = createNativeBuffer();

				// The count is raised only after creation succeeds, so a failed allocation never
				// inflates getSize.
				theNumberOfBuffersAllocated.incrementAndGet();
			}
			catch (OutOfMemoryError t)
			{
				// Check if it is worthwhile trying the cache again
				buffer = theCache.get();
				// Another thread may return a buffer while allocation fails, so the cache is tried
				// once more. Only if it is still empty is the error raised, with a message such as
				// "when 12 allocated and 3 in use".
				if (buffer == null)
				{
					StringBuilder sb = new StringBuilder("Unable to allocate a new '");
					sb.append(getName());
					sb.append("' Byte Buffer when ");
					sb.append(getSize());
					sb.append(" allocated and ");
					sb.append(getNumberInUse());
					sb.append(" in use");
					Logs.getLogger().severe(sb.toString());
					throw new DiffusionException(sb.toString(), t);
				}
				Logs.getLogger().warning(
						"Memory limit almost reached whilst allocating a new buffer for '" + this
								+ "' - recovered by garbage collection");
			}
			catch (Throwable t)
			{
				// Maybe this error could be connected to the size of the
				// ByteBuffer requested.
				Logs.getLogger().severe("Unable to allocate a new '" + getName() + "' Byte Buffer", t);
				throw new DiffusionException("Unable to allocate a new '" + getName() + "' Byte Buffer", t);
			}
		}

		return buffer;
	}

	/**
	 * Implements the method defined in {@link ByteBufferPool#returnByteBuffer(ByteBuffer)}.
	 */
	@Override
	public void returnByteBuffer(ByteBuffer buffer)
	{
		if (buffer != null)
		{
			// Once the pool is no longer active, returned buffers are not cached. The allocated
			// count drops instead, so getNumberInUse still balances.
			if (thisIsActive)
			{
				theCache.put(buffer);
			}
			else
			{
				// Just get rid of this buffer - it will automatically
				// be discarded and the current number in use will be
				// reduced.
				LogWriter logger = Logs.getLogger();
				if (logger.isFinestLogging())
				{
					logger.finest(this + " discarded returned buffer");
				}

				theNumberOfBuffersAllocated.decrementAndGet();
			}
		}
	}

	/**
	 * Implements the method defined in {@link ByteBufferPool#getNumberInUse()}.
	 */
	@Override
	public int getNumberInUse()
	{
		// In use equals allocated minus cached. For example, 10 allocated with 4 in the cache
		// gives 6.
		return theNumberOfBuffersAllocated.get() - theCache.size();
	}

	/**
	 * The number the cache reports from its tidy is subtracted, so the allocated count tracks only
	 * buffers that still exist.
	 */
	@Override
	public void tidy()
	{
		// Remove and discard any buffers over and above
		// the core size
		theNumberOfBuffersAllocated.addAndGet(0 - theCache.tidy());
	}

	@Override
	public void setRetention(int retention)
	{
		super.setRetention(retention);
		// The cache receives the retention multiplied by 1000; for example, 30 becomes 30000.
		theCache.setRetention(retention * 1000L);
	}

	@Override
	public void setCoreSize(int coreSize)
	{
		super.setCoreSize(coreSize);
		theCache.setCoreSize(coreSize);
	}

	@Override
	public int getSize()
	{
		return theNumberOfBuffersAllocated.get();
	}

	@Override
	public PoolBuffer getBuffer() throws DiffusionException
	{
		return new CachedPoolBuffer(this);
	}

	@Override
	public String getTotalAllocatedSize()
	{
		// The product is formed in long so it cannot overflow int. For example, 100000 buffers of
		// 65536 bytes make 6553600000.
		long total = (long) theNumberOfBuffersAllocated.get() * (long) getBufferSize();
		return Utils.formatNumber(total);
	}
}
