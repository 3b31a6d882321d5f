package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;

import java.nio.ByteBuffer;

/**
 * Diffusion connection channel
 */
public abstract class ConnectionChannel
{
	/**
	 * Get the connection channel's input buffer
	 * @return The buffer
	 */
	public abstract ByteBuffer getInputBuffer();
	
	/**
	 * Clear the connection channel's input buffer
	 */
	public final void clearInputBuffer()
	{
		// clear() resets position to 0 and limit to capacity but leaves old bytes in place.
		// Readers must bound scans by the bytes actually read, not by buffer contents.
		getInputBuffer().clear();
	}
	
	/**
	 * Set a read time-out on the channel
	 */
	public abstract void setTimeout(int aTimeout_mS) throws ConnectionException;
	
	/**
	 * Write to the connection channel 
	 * @param aBuffer the contents to write
	 * @throws WriteException if the data cannot be written
	 * @throws WriteTimeoutException if the write request times out
	 */
	public abstract void write(ByteBuffer aBuffer)
	throws WriteException, WriteTimeoutException;
	
	/**
	 * Read data from the connection channel.
	 * This method must return number of bytes read, or throw an exception
	 * @return The number of bytes read, zero if there is no data, or -1 at end of stream
	 * @throws ReadException if the data cannot be read
	 */
	public abstract int read()
	throws ReadException;
	
	
	/**
	 * Close the connection channel 
	 */
	public abstract void close();
}
