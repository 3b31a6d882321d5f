package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.connection.ChunkUtils;
import com.dortaria.diffusion.exceptions.ReadException;

import java.nio.ByteBuffer;

/**
 * Decodes chunked data from one buffer into another. The state of a partly read chunk (bytes left
 * and a pending CRLF) is kept across read calls, so one chunk may span several reads.
 */
public class ChunkedReader {

	private ByteBuffer theChunkedBuffer;

	private ByteBuffer theInputBuffer;

	private int theChunkRemaining = 0;

	private boolean theCRLFIsNext = false;

	public ChunkedReader(ByteBuffer chunkedBuffer, ByteBuffer inputBuffer) {
		this.theChunkedBuffer = chunkedBuffer;
		this.theInputBuffer = inputBuffer;
	}

	/**
	 * Read chunked data from the chunked buffer and push the chunk bodies into the input buffer.
	 * 
	 * @return the number of bytes added to the input buffer
	 */
	public int read() throws ReadException {
		int startPos = theInputBuffer.position();

		// Stops when nothing more can be moved straight away or the input buffer is full. Bytes
		// not yet moved stay in the chunked buffer for the next call.
		while (readChunk()) {
			// input buffer is full: compact the chunked buffer and stop
			if (theInputBuffer.remaining() == 0) {
				theChunkedBuffer.compact();
				break;
			}
		}

		// Return the number of bytes added to the input buffer
		return theInputBuffer.position() - startPos;
	}

	/**
	 * Move as much of the current chunk as fits into the input buffer. When no chunk is in
	 * progress the next chunk header is read first, and the CRLF ending each chunk is consumed.
	 * 
	 * @return true if more chunked data can be processed straight away
	 */
	private boolean readChunk() throws ReadException {
		int cbRemaining = theChunkedBuffer.remaining();
		// At the start of a chunk
		if (theChunkRemaining == 0) {

			// First process any outstanding CRLF
			if (theCRLFIsNext) {
				// If the CRLF is not fully buffered, wait for more data.

				if (cbRemaining <= 1) {
					theChunkedBuffer.compact();
					return false;
				}
				ChunkUtils.consumeCRLF(theChunkedBuffer);
				theCRLFIsNext = false;
				// The CRLF is two bytes, which is why at least two must be buffered before it is
				// consumed.
				cbRemaining -= 2;

				// If no more bytes are buffered, wait for more data.
				if (cbRemaining == 0) {
					// Make sure the chunkbuffer is left in a clean state
					theChunkedBuffer.clear();
					return false;
				}
			}

			// There must be at least 8 bytes of chunk header available
			if (cbRemaining <= 7) {
				// Compact keeps the partial header at the start of the buffer, so more bytes can
				// be appended after it.
				theChunkedBuffer.compact();
				return false;
			}

			// Grab chunk size & check for chunk 0.
			theChunkRemaining = ChunkUtils.readChunkSize(theChunkedBuffer);
			// A zero-size chunk has no body. Only its CRLF is consumed, and reading goes on if
			// more bytes are buffered.
			if (theChunkRemaining == 0) {
				if (theChunkedBuffer.remaining() <= 1) {
					theCRLFIsNext = true;
					theChunkedBuffer.compact();
					return false;
				}
				ChunkUtils.consumeCRLF(theChunkedBuffer);
				// Return true only if more data is buffered
				if (theChunkedBuffer.remaining() == 0) {
					// Make sure the ChunkedBuffer is left in a clean state
					theChunkedBuffer.clear();
					return false;
				}
				return true;
			}
			cbRemaining = theChunkedBuffer.remaining();
		}

		// Move chunk to the destination, but
		// remember that there is CRLF on the end of the chunk.

		int bytesToMove = theChunkRemaining;

		// Don't try to move more bytes than remain in the ChunkedBuffer
		if (cbRemaining < bytesToMove)
			bytesToMove = cbRemaining;

		// Don't try to move more bytes than remain in the input buffer
		int ibRemaining = theInputBuffer.remaining();
		if (ibRemaining < bytesToMove)
			bytesToMove = ibRemaining;

		// Move the limit in the chunk buffer to prevent over read.
		// Careful to save limit of original ChunkedBuffer.
		int lim = theChunkedBuffer.limit();
		// Example: position 10 and bytesToMove 4 give limit 14, so put copies exactly 4 bytes. The
		// saved limit is restored afterwards.
		theChunkedBuffer.limit(theChunkedBuffer.position() + bytesToMove);
		theInputBuffer.put(theChunkedBuffer);
		theChunkedBuffer.limit(lim);

		// Account for the bytes leaving the current chunk.
		theChunkRemaining -= bytesToMove;

		// recompute
		cbRemaining = theChunkedBuffer.remaining();

		// If at end of the chunk then consume CRLF as well.
		if (theChunkRemaining == 0) {

			// Wait if the CRLF is not present
			if (cbRemaining <= 1) {
				// Remember the pending CRLF so the next call consumes it before reading a chunk
				// header.
				theCRLFIsNext = true;
				theChunkedBuffer.compact();
				return false;
			}
			ChunkUtils.consumeCRLF(theChunkedBuffer);
			cbRemaining -= 2;
		}

		// Wait if the chunk buffer is empty.
		if (cbRemaining == 0) {
			// Make sure the ChunkedBuffer is left in a clean state
			theChunkedBuffer.clear();
			return false;
		}

		return true;
	}
}
