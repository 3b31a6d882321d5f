package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.SelectorFactory;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * The Connection Channel used with NIO Connections
 */
public class NIOConnectionChannel extends ConnectionChannel {
	/**
	 * The input buffer
	 */
	private PoolBuffer theInputBuffer;

	/**
	 * The Socket Channel
	 */
	private SocketChannel theSocketChannel;

	/**
	 * The Output Buffer
	 */
	private PoolBuffer theOutputBuffer;

	/**
	 * Whether writing has finished
	 */
	private boolean thisHasFinishedWriting = true;

	/**
	 * The number of write attempts
	 */
	private int theNumberOfWriteAttemps = 2;

	/**
	 * The write timeout
	 */
	private long theWriteTimeout = SystemProperties.getDefaultWriteTimeout();

	/**
	 * Whether this is closed
	 */
	private boolean thisIsClosed = false;

	/**
	 * Construct the NIO Connection channel
	 * 
	 * @param theSocketChannel
	 *            the socket channel
	 * @param theBufferPool
	 *            the buffer pool
	 * @throws ConnectionException
	 *             when an error occurs
	 */
	public NIOConnectionChannel(final SocketChannel theSocketChannel, final ByteBufferPool theBufferPool)
			throws ConnectionException {
		initialise(theSocketChannel, theBufferPool);
	}

	/**
	 * Construct the NIO connection channel
	 * 
	 * @param theSocketChannel
	 *            the socket channel
	 * @param thePoolBuffer
	 *            the pool buffer
	 */
	public NIOConnectionChannel(final SocketChannel theSocketChannel, final PoolBuffer thePoolBuffer) {
		// The given buffer is used as the input buffer without copying. close recycles it along
		// with the channel.
		this.theSocketChannel = theSocketChannel;
		theInputBuffer = thePoolBuffer;
	}

	/**
	 * Construct an NIO connection channel
	 * 
	 * @param theSocketChannel
	 *            the socket channel
	 * @param theBufferSize
	 *            the buffer size
	 * @throws ConnectionException
	 *             when an error occurs
	 */
	public NIOConnectionChannel(final SocketChannel theSocketChannel, final int theBufferSize)
			throws ConnectionException {
		ByteBufferPool theBufferPool;
		try {
			theBufferPool = ByteBuffers.getOrAddPool(theBufferSize);
		} catch (final Exception theException) {
			throw new ConnectionException("Unable to get pool of (at least) size " + theBufferSize
					+ " for input buffer", theException);
		}
		initialise(theSocketChannel, theBufferPool);
	}

	/**
	 * flag that this is being used as a file server
	 * 
	 * @param theWriteTimeout
	 *            The write timeout
	 */
	public void setFileServingMode(final long theWriteTimeout) {
		// Four attempts instead of two. The timeout given here is split into four waits by
		// flushBuffer.
		theNumberOfWriteAttemps = 4;
		this.theWriteTimeout = theWriteTimeout;
	}

	/**
	 * Initialise
	 * 
	 * @param theSocketChannel
	 *            the socket channel
	 * @param theBufferPool
	 *            the buffer pool
	 * @throws ConnectionException
	 *             when an error occurs
	 */
	private void initialise(final SocketChannel theSocketChannel, final ByteBufferPool theBufferPool)
			throws ConnectionException {
		this.theSocketChannel = theSocketChannel;
		try {
			theInputBuffer = theBufferPool.getBuffer();
		} catch (final Exception theInputBufferException) {
			throw new ConnectionException("Unable to assign channel input buffer", theInputBufferException);
		}
	}

	/**
	 * @return the socket channel
	 */
	public SocketChannel getSocketChannel() {
		return theSocketChannel;
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#getInputBuffer()
	 */
	@Override
	public ByteBuffer getInputBuffer() {
		return theInputBuffer.getByteBuffer();
	}

	/**
	 * @return the remote host address, or "unknown" if it can not be determined
	 */
	public final String getRemoteAddress() {
		try {
			// getInetAddress is null on an unconnected socket. The resulting exception is caught
			// and reported as "unknown".
			return theSocketChannel.socket().getInetAddress().getHostAddress();
		} catch (final Throwable theCauseThrowable) {
			return "unknown";
		}
	}

	/**
	 * Register the channel with a selector
	 * 
	 * @param theSelector
	 *            the selector
	 * @param theInterestSet
	 *            the interest set
	 * @param theAttachment
	 *            the attachment
	 * @return the selection key
	 * @throws APIException
	 *             when the registration fails
	 */
	public final SelectionKey register(final Selector theSelector, final int theInterestSet, final Object theAttachment)
			throws APIException {
		try {
			return theSocketChannel.register(theSelector, theInterestSet, theAttachment);
		} catch (final Exception theCauseException) {
			throw new APIException("Unable to register channel with selector", theCauseException);
		}
	}

	/**
	 * Register the channel with a selector, without an attachment
	 * 
	 * @param theSelector
	 *            the selector
	 * @param theInterestSet
	 *            the interest set
	 * @return the selection key
	 * @throws APIException
	 *             when the registration fails
	 */
	public final SelectionKey register(final Selector theSelector, final int theInterestSet) throws APIException {
		return register(theSelector, theInterestSet, null);
	}

	/**
	 * Configure the blocking mode of the channel
	 * 
	 * @param thisIsBlocking
	 *            true for blocking mode
	 * @throws ConnectionException
	 *             when an error occurs
	 */
	public final void configureBlocking(final boolean thisIsBlocking) throws ConnectionException {
		try {
			theSocketChannel.configureBlocking(thisIsBlocking);
		} catch (final Throwable theBlockingException) {
			throw new ConnectionException("Unable to configure blocking to " + thisIsBlocking, theBlockingException);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#setTimeout(int)
	 */
	@Override
	public final void setTimeout(final int theConnectionTimeout) throws ConnectionException {
		try {
			theSocketChannel.socket().setSoTimeout(theConnectionTimeout);
		} catch (final Exception theConnectionTimeoutException) {
			throw new ConnectionException("Unable to set socket timeout to " + SystemProperties.getConnectionTimeout(),
					theConnectionTimeoutException);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#write(java.nio.ByteBuffer)
	 */
	@Override
	public synchronized void write(final ByteBuffer theDataToWrite) throws WriteException, WriteTimeoutException {
		if (thisIsClosed) {
			return;
		}
		// Output still pending from an earlier non-blocking write goes first, so bytes reach the
		// socket in order.
		if (!thisHasFinishedWriting) {
			flush();
		}
		final int theSizeToWrite = theDataToWrite.remaining();
		try {
			final int thisAmountWritten = theSocketChannel.write(theDataToWrite);
			// A partial write blocks in flushBuffer until the rest is sent or the timeout expires,
			// so this method returns only once all data has gone.
			thisHasFinishedWriting = thisAmountWritten == theSizeToWrite;
			if (!thisHasFinishedWriting) {
				flushBuffer(theDataToWrite);
			}
		} catch (final WriteTimeoutException theTimeoutError) {
			throw theTimeoutError;
		} catch (final Throwable theWriteError) {
			throw new WriteException("Write error on channel", theWriteError);
		}
	}

	/**
	 * Perform a non blocking write operation
	 * 
	 * @param theDataToWrite
	 *            the data
	 * @return the amount written
	 * @throws WriteException
	 *             when an error occurs
	 * @throws WriteTimeoutException
	 *             when an timeout occurs
	 */
	public synchronized int nonBlockingWrite(final ByteBuffer theDataToWrite) throws WriteException,
			WriteTimeoutException {
		if (thisIsClosed) {
			return 0;
		}
		if (!thisHasFinishedWriting) {
			flush();
		}
		// If the write below throws, this stays false. A later flush with no output buffer then
		// resets it.
		thisHasFinishedWriting = false;
		final int theSizeToWrite = theDataToWrite.remaining();
		try {
			final int thisAmountWritten = theSocketChannel.write(theDataToWrite);
			thisHasFinishedWriting = thisAmountWritten == theSizeToWrite;
			if (!thisHasFinishedWriting) {
				// The unwritten remainder is copied into a pooled buffer, so completing the write
				// no longer depends on the caller's buffer.
				final int theOutputSize = theDataToWrite.remaining();
				final ByteBufferPool theOutputPool = ByteBuffers.getPool(theOutputSize);
				if (theOutputPool == null) {
					throw new WriteException("Unable to locate a suitable buffer pool to assign a "
							+ " temporary buffer of " + theOutputSize + " bytes to complete writing");
				}
				theOutputBuffer = theOutputPool.getBuffer();
				final ByteBuffer theOutputByteBuffer = theOutputBuffer.getByteBuffer();
				theOutputByteBuffer.put(theDataToWrite);
				// Flipped so that flush drains it from the start.
				theOutputByteBuffer.flip();
			}
			// This is the count written by this call only. hasFinishedWriting reports whether a
			// remainder is still held.
			return thisAmountWritten;
		} catch (final Throwable theWriteError) {
			throw new WriteException("Write error on channel", theWriteError);
		}
	}

	/**
	 * @return true if we have finished writing
	 */
	public boolean hasFinishedWriting() {
		return thisHasFinishedWriting;
	}

	/**
	 * Flush the output buffer to the channel
	 * 
	 * @throws WriteException
	 *             when an write error occurs
	 * @throws WriteTimeoutException
	 *             when a timeout occurs
	 */
	public synchronized void flush() throws WriteException, WriteTimeoutException {
		if (thisHasFinishedWriting) {
			// Nothing is pending, so any reference to an output buffer is dropped.
			theOutputBuffer = null;
			return;
		}
		if (theOutputBuffer == null) {
			// Unfinished but holding no buffer, as after a failed write, is treated as done.
			thisHasFinishedWriting = true;
			return;
		}
		flushBuffer(theOutputBuffer.getByteBuffer());
	}

	/**
	 * @return return the output buffer
	 */
	public ByteBuffer getOutputBuffer() {
		if (theOutputBuffer == null) {
			return null;
		}
		return theOutputBuffer.getByteBuffer();
	}

	/**
	 * Flush the buffer
	 * 
	 * @param thisLocalBuffer
	 *            the local buffer
	 * @throws WriteException
	 *             when an error occurs
	 * @throws WriteTimeoutException
	 *             when an timeout occurs
	 */
	private void flushBuffer(final ByteBuffer thisLocalBuffer) throws WriteException, WriteTimeoutException {
		SelectionKey thisSelectionKey = null;
		Selector thisWriteSelector = null;
		int thisNumberOfAttempts = 0;
		int thisBytesWritten;
		int thisNumberOfReadyKeys = 0;
		// Each wait for writability gets an equal share of the write timeout. For example, 10000
		// ms over the default 2 attempts gives 5000 ms per select. A timeout smaller than the
		// attempt count gives 0, which Selector.select treats as no time limit.
		final long theTimeoutInterval = theWriteTimeout / theNumberOfWriteAttemps;
		try {
			while (!thisHasFinishedWriting) {
				try {
					final int thisBufferSize = thisLocalBuffer.remaining();
					thisBytesWritten = theSocketChannel.write(thisLocalBuffer);
					thisHasFinishedWriting = thisBytesWritten == thisBufferSize;
					if (thisHasFinishedWriting) {
						// Complete, so the output buffer is no longer needed for a later flush.
						if (theOutputBuffer != null) {
							theOutputBuffer.recycle();
						}
						theOutputBuffer = null;
					}
				} catch (final Throwable theWriteError) {
					throw new WriteException("Unable to write output", theWriteError);
				}
				// A negative count from the channel is treated as end of stream.
				if (thisBytesWritten < 0) {
					throw new WriteException("EOF error on write");
				}
				thisNumberOfAttempts++;
				// Zero bytes written means the socket send buffer is full, so wait on a pooled
				// selector until the channel can take more.
				if (thisBytesWritten == 0) {
					if (thisWriteSelector == null) {
						thisWriteSelector = SelectorFactory.getSelector();
						if (thisWriteSelector == null) {
							Logs.getLogger().warning("Unable to assign an output selector");
							// Without a selector the write is retried after getSelector's own
							// wait, and gives up after as many attempts as a timed-out wait.
							if (thisNumberOfAttempts > theNumberOfWriteAttemps) {
								throw new WriteTimeoutException(thisNumberOfAttempts, theWriteTimeout);
							}
							continue;
						}
					}
					try {
						// Registration needs the channel in non-blocking mode, otherwise it fails
						// and becomes a WriteException. Registering again with the same selector
						// returns the existing key.
						thisSelectionKey = register(thisWriteSelector, SelectionKey.OP_WRITE);
					} catch (final Throwable theSelectorError) {
						throw new WriteException("Unable to register channel with write selector", theSelectorError);
					}
					try {
						thisNumberOfReadyKeys = thisWriteSelector.select(theTimeoutInterval);
					} catch (final Throwable theSelectorError) {
						throw new WriteException("Write selector error", theSelectorError);
					}
					if (thisNumberOfReadyKeys == 0) {
						// Counting with 2 attempts: the first timed-out wait logs this warning.
						// The third timed-out wait in a row exceeds the limit and throws, about
						// 15000 ms in total for a 10000 ms timeout.
						if (thisNumberOfAttempts == theNumberOfWriteAttemps - 1) {
							Logs.getLogger()
									.warning("Last attempt to write output, try increasing timeout or output buffers");
						}
						if (thisNumberOfAttempts > theNumberOfWriteAttemps) {
							throw new WriteTimeoutException(thisNumberOfAttempts, theWriteTimeout);
						}
						continue;
					}
					// A wait that ended with the channel writable does not count as an attempt.
					thisNumberOfAttempts--;
				} else {
					// Any progress resets the count, so the timeout applies to one stall rather
					// than to the whole transfer.
					thisNumberOfAttempts = 0;
				}
			}
		} finally {
			if (thisSelectionKey != null) {
				// A cancelled key is only removed from its selector by the next selection. The
				// selectNow below does that before the selector goes back to the pool.
				thisSelectionKey.cancel();
				thisSelectionKey = null;
			}
			if (thisWriteSelector != null) {
				try {
					thisWriteSelector.selectNow();
				} catch (final Throwable theCleanupError) {
				}
				SelectorFactory.returnSelector(thisWriteSelector);
			}
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#read()
	 */
	@Override
	public int read() throws ReadException {
		if (thisIsClosed) {
			return -1;
		}
		try {
			// Appends at the input buffer's position. Returns -1 at end of stream, the same value
			// as a closed channel.
			return theSocketChannel.read(getInputBuffer());
		} catch (final Throwable theReadError) {
			throw new ReadException("Unable to read from socket channel", theReadError);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#close()
	 */
	@Override
	public void close() {
		// Set first so that read and write return early from now on.
		thisIsClosed = true;
		// The field is nulled at the end, so a second close does nothing and buffers are recycled
		// only once.
		final SocketChannel thisLocalSocketChannel = theSocketChannel;
		if (thisLocalSocketChannel != null) {
			try {
				thisLocalSocketChannel.socket().close();
			} catch (final Exception theCloseException) {
			}
			try {
				thisLocalSocketChannel.close();
			} catch (final Exception theCloseException) {
			}
			synchronized (this) {
				if (theSocketChannel != null) {
					theInputBuffer.recycle();
					final PoolBuffer thisTempBuffer = theOutputBuffer;
					if (thisTempBuffer != null) {
						thisTempBuffer.recycle();
					}
					theSocketChannel = null;
				}
			}
		}
	}

	/**
	 * @return Returns the theInputBuffer.
	 */
	public PoolBuffer getPoolBuffer() {
		return theInputBuffer;
	}
}
