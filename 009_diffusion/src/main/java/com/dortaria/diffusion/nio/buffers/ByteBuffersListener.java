package com.dortaria.diffusion.nio.buffers;

/**
 * A collection of methods to receive Callbacks whenever significant events happen to {@link ByteBufferPool}s. Register
 * an implementation of this interface with the {@link ByteBuffers} singleton class so that these methods will be
 * called.
 */
public interface ByteBuffersListener
{

	/**
	 * Fired when a Buffer Pool is added to the {@link ByteBuffers} singleton from which other Byte Buffers can be
	 * allocated.
	 *
	 * @param pool
	 *            The Buffer Pool that has been added.
	 */
	public void byteBufferPoolAdded(ByteBufferPool pool);

	/**
	 * Fired when a Buffer Pool is removed from the {@link ByteBuffers} singleton.
	 *
	 * @param pool
	 *            The Buffer Pool that has been removed.
	 */
	public void byteBufferPoolRemoved(ByteBufferPool pool);

}
