package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.http.ChunkedReader;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.nio.ByteBuffer;

/**
 * Class that manages an HTTP Duplex Channel.
 */
public final class NIOHTTPDuplexChannel extends NIOBufferedChannel {

	/**
	 * The wrapped channel owns the socket and all output; this instance holds only the decoded
	 * input.
	 */
	private final NIOBufferedChannel theChunkedChannel;
	private ChunkedReader theChunkedReader;


	/**
	 * Constructor.
	 * @param chunkedChannel the chunked channel.
	 * @throws NIOException if unable to setup.
	 */
	public NIOHTTPDuplexChannel(NIOBufferedChannel chunkedChannel) throws NIOException {
		// Shares the wrapped socket and allocates an input buffer of equal capacity for decoded
		// data.
		super(chunkedChannel.getSocketChannel(), chunkedChannel.getInputBuffer().capacity());
		theChunkedChannel = chunkedChannel;

		try {
			// Reads chunked data from the wrapped channel's input buffer into this channel's input buffer.
			theChunkedReader = new ChunkedReader(chunkedChannel.getInputBuffer(), getInputBuffer());
			// Decodes any data already in the wrapped channel's input buffer before the first
			// socket read.
			theChunkedReader.read();
		} catch (Exception ex) {
			throw new NIOException("Unable to create HTTP Duplex Channel", ex);
		}
	}

	/**
	 * Read a chunk.
	 *
	 * @return the read result.
	 * @throws MessageChannelException if the channel is broken or we were unable to read.
	 */
	@Override
	public ReadResult read() throws MessageChannelException {
		final ReadResult result = theChunkedChannel.read();
		if (result.isEOF()) {
			return result;
		}
		// Flipped so ChunkedReader can consume the bytes just read.
		theChunkedChannel.flipInputBuffer();
		
		if (theChunkedChannel.getInputBuffer().hasRemaining()) {
			return theChunkedReader.read();
		}
		theChunkedChannel.clearInputBuffer();
		
		return new ReadResult();
	}

	/**
	 * writes using a blocking operation
	 *
	 * @param buffer to write.
	 * @return The amount of bytes transferred.
	 * @throws MessageChannelException 
	 */
	@Override
	public synchronized int write(ByteBuffer buffer) throws MessageChannelException {
		// Pending chunk output goes first so chunks reach the socket in order.
		if (!theChunkedChannel.hasFinishedWriting()) {
			theChunkedChannel.flush();
		}
		// The count comes from the wrapped channel, so it includes the size line and CRLFs, not
		// only the payload.
		return theChunkedChannel.write(chunkOutput(buffer));
	}


	/**
	 * writes using a non-blocking operation
	 * 
	 * @param buffer to write.
	 * @return The amount of bytes written now.
	 * @throws MessageChannelException 
	 */
	@Override
	public synchronized int nonBlockingWrite(ByteBuffer buffer) throws MessageChannelException {
		if (!theChunkedChannel.hasFinishedWriting()) {
			theChunkedChannel.flush();
		}
		
		return theChunkedChannel.nonBlockingWrite(chunkOutput(buffer));
	}
	
	
	/**
	 * Close the wrapped channel.
	 */
	@Override
	public void close() {
		// This instance's own closed flag is never set; isClosed() reads the wrapped channel
		// instead.
		theChunkedChannel.close();
	}

	/**
	 * flushes using a blocking operation
	 *
	 */
	@Override
	synchronized public void flush() throws MessageChannelException {
		theChunkedChannel.flush();
	}

	/**
	 * flushes using a non-blocking operation
	 */
	@Override
	synchronized public void nonBlockingFlush() throws MessageChannelException {
		theChunkedChannel.nonBlockingFlush();
	}

	
	/**
	 * Wrap a buffer as one HTTP chunk.
	 *
	 * @param buffer the data.
	 * @return a flipped buffer holding the chunk.
	 * @throws MessageChannelException if the chunk could not be built.
	 */
	private ByteBuffer chunkOutput(ByteBuffer buffer) throws MessageChannelException {
		try {
			// Hex size, CRLF, data, CRLF.
			final int limit = buffer.limit();
			// The size line uses limit, so callers pass data starting at position 0. The 20 spare
			// bytes cover up to 8 hex digits and both CRLFs; e.g. 300 bytes give "12c", CRLF,
			// data, CRLF.
			ByteBuffer outputBuffer = ByteBuffer.allocate(limit + 20);
			outputBuffer.put(Integer.toHexString(limit).getBytes());
			outputBuffer.put(HTTPConstants.CRLF);
			outputBuffer.put(buffer);
			outputBuffer.put(HTTPConstants.CRLF);
			
			outputBuffer.flip();
			return outputBuffer;
		} catch (Throwable ex) {
			throw new MessageChannelException("Unable to format chunked output buffer", ex,
					MessageChannelClosedReason.PROTOCOL_ERROR);
		}
	
	}
	
	
	@Override
	public ByteBuffer getOutputBuffer() {
		return theChunkedChannel.getOutputBuffer();
	}

	@Override
	public boolean hasFinishedWriting() {
		return theChunkedChannel.hasFinishedWriting();
	}

	@Override
	public boolean isClosed() {
		return theChunkedChannel.isClosed();
	}

	@Override
	public boolean isSecure() {
		return theChunkedChannel.isSecure();
	}

	
	@Override
	public void setFileServingMode(long timeout) {
		// Only the wrapped channel's timeout matters, since every write goes through it.
		theChunkedChannel.setFileServingMode(timeout);		
	}

}
