/*
 * Wraps a socket channel whose traffic uses HTTP chunked encoding in both directions. Incoming
 * bytes land in a second, chunked input buffer and a ChunkedReader works from it into the ordinary
 * input buffer; each outgoing buffer is framed as one chunk in a scratch buffer before the parent
 * class writes it. The handshake response is the one write sent without framing.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.internal.client.ChunkedReader;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.exceptions.WriteTimeoutException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;
import com.dortaria.diffusion.nio.buffers.PoolThreadBuffers;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Extension of {@link NIOConnectionChannel} that automatically handles chunking
 * and de-chunking of data.
 */
public class HTTPDuplexConnectionChannel extends NIOConnectionChannel {
	private PoolBuffer theChunkedInputBuffer;
	private ChunkedReader theChunkedReader;
	private PoolThreadBuffers theChunkedOutputThreadBuffers;

	public HTTPDuplexConnectionChannel(SocketChannel socketChannel, PoolBuffer inputBuffer, ByteBufferPool chunkedOutputBufferPool) throws ConnectionException {
		super(socketChannel, inputBuffer);

		try {
			// Bytes already read into the plain buffer are moved into the new chunked buffer, then
			// the plain buffer is cleared for decoded data; the copy must precede the clear or
			// those bytes are lost.
			theChunkedInputBuffer = inputBuffer.createBuffer();

			ByteBuffer chunkedInputBuffer = theChunkedInputBuffer.getByteBuffer();
			ByteBuffer byteBuffer = inputBuffer.getByteBuffer();

			chunkedInputBuffer.put(byteBuffer);
			byteBuffer.clear();

			theChunkedReader = new ChunkedReader(chunkedInputBuffer, byteBuffer);

			theChunkedOutputThreadBuffers = PoolThreadBuffers.getInstance("HTTPChunked", chunkedOutputBufferPool);
		} catch (DiffusionException ex) {
			throw new ConnectionException("Unable to create new pool buffer", ex);
		}
	}

	@Override
	public int read() throws ReadException {
		ByteBuffer chunkedBuffer = theChunkedInputBuffer.getByteBuffer();
		int amountRead;

		try {
			amountRead = getSocketChannel().read(chunkedBuffer);
		} catch (Throwable t) {
			throw new ReadException("Unable to read from socket channel", t);
		}

		if (amountRead == -1) {
			return -1;
		}

		// Flips so the ChunkedReader sees the bytes just read; if the buffer is empty it is
		// cleared back to write mode instead and 0 is returned. End of stream returns -1 before
		// this point.
		chunkedBuffer.flip();

		int bytesRead = 0;
		if (chunkedBuffer.hasRemaining()) {
			bytesRead = theChunkedReader.read();
		} else {
			chunkedBuffer.clear();
		}
		
		return bytesRead;
	}

	@Override
	public void write(ByteBuffer byteBuffer) throws WriteException,
			WriteTimeoutException {

		// Pending output is flushed first so it goes out ahead of the new chunk; chunkOutput also
		// clears and reuses its scratch buffer.
		if (!hasFinishedWriting()) {
			flush();
		}

		super.write(chunkOutput(byteBuffer));
	}

	@Override
	public int nonBlockingWrite(ByteBuffer byteBuffer) throws WriteException,
			WriteTimeoutException {

		if (!hasFinishedWriting()) {
			flush();
		}

		return super.nonBlockingWrite(chunkOutput(byteBuffer));
	}

	/**
	 * Take a byte buffer and create a chunked version in a scratch buffer.
	 *
	 * @param b the buffer to chunk
	 * @return the chunked buffer, flipped ready for writing
	 * @throws WriteException
	 */
	private ByteBuffer chunkOutput(ByteBuffer b) throws WriteException {
		PoolBuffer chunkedPoolBuffer = theChunkedOutputThreadBuffers.get();
		ByteBuffer outputBuffer = chunkedPoolBuffer.getByteBuffer();
		outputBuffer.clear();

		try {
			// The size comes from limit(), not remaining(), so b is expected at position 0.
			// Example: a 300-byte buffer becomes "12c", CRLF, the 300 bytes, CRLF.
			int limit = b.limit();

			// chunk size
			outputBuffer.put(Integer.toHexString(limit).getBytes());
			outputBuffer.put(HTTPConstants.CRLF);

			// chunk data
			outputBuffer.put(b);
			outputBuffer.put(HTTPConstants.CRLF);

			outputBuffer.flip();
		} catch (Throwable t) {
			// A scratch buffer too small for the framed data surfaces here as a WriteException.
			throw new WriteException("Unable to format chunked output buffer", t);
		}

		return outputBuffer;
	}

	/**
	 * Write the handshake response without chunking it and then clear the
	 * input buffer.
	 *
	 * @param b the handshake response
	 * @throws WriteException
	 * @throws WriteTimeoutException
	 */
	public void writeHandshakeResponse(ByteBuffer b) throws WriteException,
			WriteTimeoutException {
		
		// Uses the parent write, so no chunk framing is added.
		super.write(b);
		getInputBuffer().clear();
	}
}
