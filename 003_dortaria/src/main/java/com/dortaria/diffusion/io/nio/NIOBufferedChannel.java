package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.io.BufferedChannel;
import com.dortaria.diffusion.io.InputOutputException;
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel for reading blocks of data and writing messages.
 */
public class NIOBufferedChannel implements BufferedChannel {

	/**
	 * Logger instance.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(NIOBufferedChannel.class);

	/**
	 * Max chunk size.
	 */
	private static final int MAX_CHUNK_SIZE = 131072;
	
	/**
	 * The write timeout in milliseconds.
	 */
	private long theWriteTimeout;
	
	/**
	 * The actual channel.
	 */
	private SocketChannel theSocketChannel;

	/**
	 * Allocated buffer to store channel input.
	 */
	private ByteBuffer theInputBuffer;

	/**
	 * Buffer being used to write out.
	 */
	private ByteBuffer theOutputBuffer;

	/**
	 * Flag to indicate if the channel is waiting to send data.
	 */
	private boolean thisHasFinishedWriting = true;

	/**
	 * Multiplier for the number of write attempts per 100 ms of write timeout.
	 */
	private int theNumberOfWriteAttempts = 2;

	/**
	 * Flag to indicate of the channel has been closed.
	 */
	private boolean thisIsClosed = false;
	
	/**
	 * Is this an HTTP Channel?
	 */
	private boolean isHTTPChannel = false;
	
	/**
	 * Whether the channel is ready for end of file.
	 */
	private volatile boolean isReadyForEOF = false;


	/**
	 * Constructor.
	 *
	 * @param socketChannel to use.
	 * @param inputBufferSize size of input buffer to allocate.
	 * @throws NIOException if invalid buffer.
	 */
	public NIOBufferedChannel(SocketChannel socketChannel, int inputBufferSize) throws NIOException {
		theSocketChannel = socketChannel;

		try {
			// A negative size makes allocate throw, which is reported as NIOException.
			theInputBuffer = ByteBuffer.allocate(inputBufferSize);
		} catch (Exception ex) {
			throw new NIOException("Unable to assign channel input buffer", ex);
		}
		
		// Each select wait in flushBuffer is this timeout divided by getNumberOfWriteAttempts(),
		// which is itself computed from the timeout. With multiplier 2 and 5000 ms that is 2 *
		// (5000 / 100) = 100 attempts of 50 ms.
		theWriteTimeout = ConfigManager.getConfig().getTimeouts().getWriteTimeout();
		if (theWriteTimeout < getNumberOfWriteAttempts()) {
			theWriteTimeout = getNumberOfWriteAttempts();
		}
	}

	/**
	 * Indicate that this is an HTTP Channel.
	 */
	public final void setHTTPChannel() {
		isHTTPChannel = true;
	}

	
	/**
	 * Is this an HTTP Channel.
	 *
	 * @return true if this is an HTTP Channel.
	 */
	public final boolean isHTTPChannel() {
		return isHTTPChannel;
	}

	/**
	 * Switch to file serving mode, which uses more write attempts and the
	 * given write timeout.
	 *
	 * @param timeout write timeout in milliseconds.
	 */
	public void setFileServingMode(long timeout) {
		// Multiplier 4 shortens each select wait in flushBuffer to about 25 ms; e.g. 10000 ms
		// gives 400 attempts of 25 ms. It is set first because the clamp below reads it.
		setTheNumberOfWriteAttempts(4);
		theWriteTimeout = timeout;
		if (theWriteTimeout < getNumberOfWriteAttempts()) {
			theWriteTimeout = getNumberOfWriteAttempts();
		}
	}


	public final SocketChannel getSocketChannel() {
		return theSocketChannel;
	}


	/**
	 * Get the input buffer.
	 * @return buffer.
	 */
	@Override
	public final ByteBuffer getInputBuffer() {
		return theInputBuffer;
	}

	/**
	 * Flip the input buffer. This calls <code>theInputBuffer.flip()</code>. It
	 * needs to be called if data is to be read out of the buffer using the
	 * <code>get</code> calls.
	 */
	@Override
	public final void flipInputBuffer() {
		theInputBuffer.flip();
	}

	/**
	 * Clear the input buffer.
	 */
	@Override
	public final void clearInputBuffer() {
		final ByteBuffer buffer = theInputBuffer;
		if (buffer != null) {
			buffer.clear();
		}
	}

	/**
	 * Compact the input buffer.
	 */
	@Override
	public final void compactInputBuffer() {
		final ByteBuffer buffer = theInputBuffer;
		if (buffer != null) {
			buffer.compact();
		}
	}

	/**
	 * Get the remote address.
	 * @return remote address.
	 */
	public final String getRemoteAddress() {
		try {
			// Socket.getInetAddress returns null while unconnected. After close() the channel
			// field is null, and the resulting exception yields "unknown".
			InetAddress inetAddress = theSocketChannel.socket().getInetAddress();
			if (inetAddress == null) {
				return "disconnected";
			}


			return inetAddress.getHostAddress();
		} catch (Throwable ex) {
			return "unknown";
		}
	}

	/**
	 * Register the socket channel with the input selector.
	 * @param selector to register the channel with.
	 * @param ops for the channel
	 * @param attachment to associate with the registration. can be null.
	 * @return the SelectionKey generated.
	 * @throws APIException if a problem normally when selecting a selector
	 * was closed.
	 */
	public final SelectionKey register(Selector selector, int ops, Object attachment)
			throws APIException {
		try {
			// SocketChannel.register throws for a channel in blocking mode or already closed; both
			// surface as APIException.
			return theSocketChannel.register(selector, ops, attachment);
		} catch (Exception ex) {
			throw new APIException("Unable to register channel with selector", ex);
		}
	}


	/**
	 * Register the socket channel with the input selector.
	 * @param selector to register the channel with.
	 * @param ops for the channel
	 * @return the SelectionKey generated.
	 * @throws APIException if a problem normally when selecting a selector
	 * was closed.
	 */
	public final SelectionKey register(Selector selector, int ops)
			throws APIException {
		return register(selector, ops, null);
	}

	/**
	 * Configure the socket channel to block. Passes on beyond functionality
	 * to the actual channel.
	 *
	 * @param block true to configure blocking, else non-blocking
	 * @throws NIOException if failed to configure.
	 */
	public final void configureBlocking(boolean block) throws NIOException {
		try {
			theSocketChannel.configureBlocking(block);
		} catch (Throwable ex) {
			throw new NIOException("Unable to configure blocking to " + block, ex);
		}
	}

	/**
	 * Sets the write timeout in milliseconds. This is the max amount of time the 
	 * IO subsystem will wait for a channel to become writeable.
	 *
	 * @param timeout in milliseconds.
	 * @throws InputOutputException if a problem occurred setting a valid timeout.
	 */
	@Override
	public final void setWriteTimeout(long timeout) throws InputOutputException {
		// Zero and negative values are rejected before the field changes.
		if (timeout < 1) {
			throw new InputOutputException("Invalid write timeout " + timeout);
		}
		theWriteTimeout = timeout;
		if (theWriteTimeout < getNumberOfWriteAttempts()) {
			theWriteTimeout = getNumberOfWriteAttempts();
		}
	}
	
	/**
	 * Sets the blocking read timeout of the socket.
	 * 
	 * @param timeout in milliseconds.
	 * @throws InputOutputException if a problem occurred setting a valid timeout.
	 */
	@Override
	public final void setBlockingReadTimeout(int timeout) throws InputOutputException {
		try {
			// Per Socket.setSoTimeout, 0 means wait forever.
			theSocketChannel.socket().setSoTimeout(timeout);
		} catch (Exception ex) {
			throw new InputOutputException("Unable to set socket timeout to " + timeout, ex);
		}
	}

	/**
	 * Write data to the channel.
	 * This will flush the internal buffer to make room for the message
	 * @param buffer to write.
	 * @return the number of bytes actually written.
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel
	 */
	@Override
	public synchronized int write(ByteBuffer buffer) throws MessageChannelException {
		// Once closed, writes are dropped and report 0 bytes.
		if (!thisIsClosed) {
			if (!thisHasFinishedWriting) {
				// Pending output from an earlier nonBlockingWrite goes out first so bytes keep
				// their order.
				flush();
			}
			
			int bytesToWrite = buffer.remaining();

			try {
				int written = theSocketChannel.write(buffer);

				// On a partial write flushBuffer blocks on the caller's buffer until it is fully
				// sent or throws, so a normal return means every byte was written.
				thisHasFinishedWriting = written == bytesToWrite;
				if (!thisHasFinishedWriting) {
					flushBuffer(buffer);
				}
			} catch (Throwable ex) {
				// Exceptions from flushBuffer keep their own reason, e.g. WRITE_TIMEOUT, instead
				// of being rewrapped as WRITE_ERROR.
				if (ex instanceof MessageChannelException) {
					throw (MessageChannelException) ex;
				}
				throw new MessageChannelException("Write error on channel", ex,
						MessageChannelClosedReason.WRITE_ERROR);
			}

			return bytesToWrite;			
		}
		
		return 0;
	}

	/**
	 * Write data to the channel without waiting. Any data not written is kept
	 * in the output buffer for a later flush.
	 *
	 * @param buffer to write.
	 * @return the number of bytes written now.
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel
	 */
	public synchronized int nonBlockingWrite(ByteBuffer buffer) throws MessageChannelException {
		if (!thisIsClosed) {
			if (!thisHasFinishedWriting) {
				// This flush blocks, so a nonBlockingWrite can still wait on earlier output.
				flush();
			}
			
			// If the write below throws, the flag stays false with no output buffer, which flush()
			// then treats as finished.
			thisHasFinishedWriting = false;
			int bytesToWrite = buffer.remaining();

			try {
				int written = theSocketChannel.write(buffer);

				thisHasFinishedWriting = written == bytesToWrite;
				if (!thisHasFinishedWriting) {
					// The unsent tail is copied so the caller may reuse its own buffer; flush or
					// nonBlockingFlush sends it later.
					theOutputBuffer = ByteBuffer.allocate(buffer.remaining());
					theOutputBuffer.put(buffer);
					theOutputBuffer.flip();
				}
				// Only the bytes the socket accepted now are reported, possibly 0.
				bytesToWrite = written;
			} catch (Throwable ex) {
				if (ex instanceof MessageChannelException) {
					throw (MessageChannelException) ex;
				}
				throw new MessageChannelException("Write error on channel", ex,
						MessageChannelClosedReason.WRITE_ERROR);
			}

			return bytesToWrite;			
		}
		
		return 0;
	}

	/**
	 * If the socket is no longer writing.
	 * @return true if completely written
	 */
	public boolean hasFinishedWriting() {
		return thisHasFinishedWriting;
	}
		
	/**
	 * Flush the output buffer. this will try to flush it fully. An attempt
	 * to wait for the socket to become clear is made.
	 *
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel
	 */
	synchronized public void flush() throws MessageChannelException {
		// Finished means nothing pending, so any leftover buffer is dropped.
		if (thisHasFinishedWriting) {
			theOutputBuffer = null;
			return;
		}

		// Unfinished with no buffer, e.g. after a write that threw, counts as finished.
		if (theOutputBuffer == null) {
			thisHasFinishedWriting = true;
			return;
		}
		flushBuffer(theOutputBuffer);
	}

	/**
	 * Write as much of the output buffer as the socket accepts without waiting.
	 *
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel
	 */
	synchronized public void nonBlockingFlush() throws MessageChannelException {
		if (thisHasFinishedWriting) {
			theOutputBuffer = null;
			return;
		}

		if (theOutputBuffer == null) {
			thisHasFinishedWriting = true;
			return;
		}
		flushBufferAsync();
	}

	
	/**
	 * Write the output buffer until it is empty or the socket takes no more bytes.
	 *
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel
	 */
	private void flushBufferAsync() throws MessageChannelException {
		int bytesWritten = 0;
		int totalBytesLeftToWrite = theOutputBuffer.remaining();

		while (!thisHasFinishedWriting) {
			try {
				// Write at most MAX_CHUNK_SIZE bytes at a time.
				if ((theOutputBuffer.remaining() > MAX_CHUNK_SIZE) && !theOutputBuffer.isDirect()) {
					// E.g. position 0, limit 300000: the limit drops to 131072 for this write and
					// is restored in finally, so the buffer is never left truncated.
					final int originalLimit = theOutputBuffer.limit();
					final int chunkSizeLimit = theOutputBuffer.position() + MAX_CHUNK_SIZE;
					theOutputBuffer.limit(chunkSizeLimit);
					try {
						bytesWritten = theSocketChannel.write(theOutputBuffer);
					}
					finally {
						theOutputBuffer.limit(originalLimit);
					}
				} else {
					bytesWritten = theSocketChannel.write(theOutputBuffer);
				}

				totalBytesLeftToWrite = totalBytesLeftToWrite - bytesWritten;
				if (totalBytesLeftToWrite <= 0) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Retry resulted in '{}' bytes being written, DONE", bytesWritten);
					}

					// all data written
					thisHasFinishedWriting = true;
					theOutputBuffer = null;
					break;
				}						
			} catch (Throwable ex) {
				throw new MessageChannelException("Unable to write output", ex,
						MessageChannelClosedReason.WRITE_ERROR);
			}

			if (bytesWritten < 0) {
				throw new MessageChannelException("EOF error on write", MessageChannelClosedReason.WRITE_ERROR);
			}

			// The flag stays false and theOutputBuffer keeps the rest for a later flush or
			// nonBlockingFlush.
			if (bytesWritten == 0) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Retry resulted no byte being written");
				}

				// socket not writable now, leave the rest for a later flush
				break;
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace("Retry resulted in '{}' bytes being written '{}' remain", bytesWritten, totalBytesLeftToWrite);
			}
		}
	}
	
	/**
	 * Gets the output byte buffer
	 *
	 * @return ByteBuffer
	 */
	public ByteBuffer getOutputBuffer() {
		return theOutputBuffer;
	}
	
	/**
	 * Write a buffer fully to the channel, waiting on a write selector while
	 * the socket is not writable.
	 * @param buffer to write.
	 * @throws MessageChannelException if there was a problem when writing to
	 * the channel or the write timed out
	 */
	private void flushBuffer(ByteBuffer buffer) throws MessageChannelException {
		Selector writeSelector = null;
		SelectionKey key = null;
		int bytesWritten = 0;
		int totalBytesLeftToWrite = buffer.remaining();
		int unsuccessfulAttemps = 0;
		int selectResult = 0;
		
		// Each wait is about 100 / multiplier ms, e.g. 5000 / 100 = 50 ms.
		long attemptTimeout = theWriteTimeout / Math.max(1, getNumberOfWriteAttempts());

		try {
			// Callers must clear thisHasFinishedWriting first, or nothing is written; the loop
			// ends when the buffer drains or an exception is thrown.
			while (!thisHasFinishedWriting) {
				try {
					// Write at most MAX_CHUNK_SIZE bytes at a time.
					if (buffer.remaining() > MAX_CHUNK_SIZE) {
						final int originalLimit = buffer.limit();
						final int chunkSizeLimit = buffer.position() + MAX_CHUNK_SIZE;
						buffer.limit(chunkSizeLimit);
						bytesWritten = theSocketChannel.write(buffer);
						buffer.limit(originalLimit);
					} else {
						bytesWritten = theSocketChannel.write(buffer);
					}

					totalBytesLeftToWrite = totalBytesLeftToWrite - bytesWritten;
					if (totalBytesLeftToWrite <= 0) {
						// all data written
						thisHasFinishedWriting = true;
						// Also correct when write() passes the caller's buffer, since write()
						// flushed any earlier output first.
						theOutputBuffer = null;
					}

				} catch (Throwable ex) {
					throw new MessageChannelException("Unable to write output", ex,
							MessageChannelClosedReason.WRITE_ERROR);
				}

				if (bytesWritten < 0) {
					throw new MessageChannelException("EOF error on write", MessageChannelClosedReason.WRITE_ERROR);
				} else {
					// Incremented on every write and reset on progress, so it is above zero only
					// when this write sent nothing.
					unsuccessfulAttemps++;
				}

				if (bytesWritten != 0) {
					unsuccessfulAttemps = 0;
				}

				// nothing written: wait for the socket to become writable
				if (unsuccessfulAttemps > 0) {
					if (writeSelector == null) {
						writeSelector = SelectorPool.getSelector();
						if (writeSelector == null) {
							// With no pooled selector the write is retried after the pool's own
							// wait, and gives up after as many attempts as timed-out waits.
							if (unsuccessfulAttemps > getNumberOfWriteAttempts()) {
								throw new MessageChannelException("Write timeout after " + unsuccessfulAttemps + " attempts of "
										+ theWriteTimeout + " ms", MessageChannelClosedReason.WRITE_TIMEOUT);
							}
							continue;
						}
					}

					try {
						// Registering again with the same selector returns the same key; the
						// channel must be non-blocking here.
						key = register(writeSelector, SelectionKey.OP_WRITE);
					} catch (Throwable ex) {
						throw new MessageChannelException("Unable to register channel with write selector", ex,
								MessageChannelClosedReason.WRITE_ERROR);
					}

					try {
						selectResult = writeSelector.select(attemptTimeout);
					} catch (Throwable ex) {
						throw new MessageChannelException("Write selector error", ex,
								MessageChannelClosedReason.WRITE_ERROR);
					}

					if (selectResult == 0) {
						if (unsuccessfulAttemps == getNumberOfWriteAttempts() - 1) {
							if (LOG.isTraceEnabled()) {
								LOG.trace("Last attempt to write output, try increasing timeout or output buffers ", toString());
							}
						}
						// Throws once more than getNumberOfWriteAttempts() waits have timed out
						// since the last byte went out; e.g. 101 waits of 50 ms, about 5050 ms.
						if (unsuccessfulAttemps > getNumberOfWriteAttempts()) {
							throw new MessageChannelException("Write timeout after " + unsuccessfulAttemps + " attempts of "
									+ theWriteTimeout + " ms", MessageChannelClosedReason.WRITE_TIMEOUT);
						}

						// retry
						continue;
					}

					// A ready socket undoes this wait's increment, so only timed-out waits count
					// towards the limit.
					unsuccessfulAttemps--; // the channel became writable
				}
			}
		} finally {
			// The key is cancelled and selectNow deregisters it before the selector returns to the
			// pool; a channel still registered cannot go back to blocking mode.
			if (key != null) {
				key.cancel();
				key = null;
			}
			if (writeSelector != null) {
				try {
					// Clear it
					writeSelector.selectNow();
				} catch (Throwable ex) {
					// ignore
				}

				SelectorPool.returnSelector(writeSelector);	
			}
		}
	}

	/**
	 * Read data from the channel into the input buffer.
	 *
	 * @return the number of bytes read.
	 * @throws MessageChannelException if there was a problem when reading from
	 * the channel (socket error)
	 */
	@Override
	public ReadResult read() throws MessageChannelException {
		// After close() reads report end of stream without touching the socket.
		if (thisIsClosed) {
			return new ReadResult(-1);
		}

		try {
			ByteBuffer buffer = getInputBuffer();

			int bytesRead = theSocketChannel.read(buffer);
			// A full buffer can never take more bytes, so callers must compact or clear it between
			// reads.
			if (bytesRead == 0 && buffer.position() >= buffer.limit()) {
				throw new MessageChannelException("Unable to read from channel as input buffer " + buffer + " is full",
						MessageChannelClosedReason.READ_ERROR);
			}

			return new ReadResult(bytesRead);
		} catch (ClosedByInterruptException ex) {
			throw new MessageChannelException("Channel closed by interrupt - possible timeout", ex,
					MessageChannelClosedReason.READ_TIMEOUT);
		} catch (AsynchronousCloseException ex) {
			// Closed by another thread during the read, e.g. by close(): treated as end of stream.
			return new ReadResult(-1);
		} catch (Throwable ex) {
			if (ex instanceof MessageChannelException) {
				throw (MessageChannelException) ex;
			}
			throw new MessageChannelException("Unable to read from socket channel " + getInputBuffer(), ex,
					MessageChannelClosedReason.READ_ERROR);
		}
	}

	/**
	 * Close the channel.
	 *
	 * @see com.dortaria.diffusion.io.BufferedChannel#close()
	 */
	@Override
	public void close() {
		// Set before the socket closes; read() and write() check this flag first.
		thisIsClosed = true;
		final SocketChannel channel = theSocketChannel;
		if (channel != null) {
			try {
				// Each close is tried separately so a failure in one still lets the other run.
				channel.socket().close();
			} catch (Exception ignore) {	
			}
			try {
				channel.close();
			} catch (Exception ignore) {
			}
			// Afterwards getRemoteAddress returns "unknown" and toString omits socket details.
			theSocketChannel = null;
		}
	}

	/**
	 * Is the channel closed.
	 *
	 * @return true if closed.
	 */
	public boolean isClosed() {
		return thisIsClosed;
	}

	/**
	 * Is this an encrypted connection.
	 *
	 * @return true if the underlying connection is secure.
	 * @see com.dortaria.diffusion.io.BufferedChannel#isSecure()
	 */
	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * Get a string version of the channel.
	 *
	 * @return string representation.
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(20);
		builder.append(getClass().getSimpleName()).append("@").append(hashCode());
		final SocketChannel socketChannel = theSocketChannel;
		if (socketChannel != null) {
			final String tmp = socketChannel.toString();
			// Keeps only the bracketed part of the channel's own string, dropping its class name.
			int index = tmp.indexOf("[");
			if (index != -1) {
				builder.append(tmp.substring(index));
			}
		}

		return builder.toString();
	}

	public int getNumberOfWriteAttempts() {
		// The cast applies before the integer division: 250 ms with multiplier 2 gives 2 * 2 = 4,
		// and under 100 ms gives 0.
		return theNumberOfWriteAttempts * ( (int) theWriteTimeout / 100);
	}

	private void setTheNumberOfWriteAttempts(int theNumberOfWriteAttempts) {
		this.theNumberOfWriteAttempts = theNumberOfWriteAttempts;
	}
	
	public boolean isReadyForEOF() {
		return isReadyForEOF;
	}
	
	
	public void setReadyForEOF(boolean isReadyForEOF) {
		this.isReadyForEOF = isReadyForEOF;
	}

}
