/*
 * Reads framed messages from a blocking socket into a ByteBuffer supplied by the caller, and
 * writes buffers back through a buffered stream. The first read takes a zero-terminated handshake.
 * Every later read takes a message that starts with a 4-byte length, and that length prefix is
 * copied into the buffer along with the payload. Stream and overflow errors come back as
 * ReadException or WriteException.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Socket connection channel
 */
public final class SocketConnectionChannel extends ConnectionChannel {
	/**
	 * The socket
	 */
	private Socket theSocket;

	/**
	 * The input buffer we are reading into
	 */
	private ByteBuffer theInputBuffer;

	/**
	 * The input stream
	 */
	private DataInputStream theInputStream;

	/**
	 * The output stream
	 */
	private OutputStream theOutputStream;

	/**
	 * Whether we are connected
	 */
	private boolean thisIsConnected = false;

	/**
	 * Create the SocketConnectionChannel
	 * 
	 * @param theSocket
	 *            the socket
	 * @param theBuffer
	 *            the buffer
	 * @throws ConnectionException
	 *             when an error occurs
	 */
	public SocketConnectionChannel(final Socket theSocket, final ByteBuffer theBuffer) throws ConnectionException {
		this.theSocket = theSocket;
		theInputBuffer = theBuffer;
		try {
			// Both streams are created once and reused for the life of the channel; because output
			// is buffered, write has to flush.
			theInputStream = new DataInputStream(new BufferedInputStream(theSocket.getInputStream()));
			theOutputStream = new BufferedOutputStream(theSocket.getOutputStream());
		} catch (final Exception theChannelOpenException) {
			throw new ConnectionException("Unable to create streams", theChannelOpenException);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#getInputBuffer()
	 */
	@Override
	public ByteBuffer getInputBuffer() {
		return theInputBuffer;
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#read()
	 */
	@Override
	public int read() throws ReadException {
		int thisTotalBytes = 0;
		final ByteBuffer theBuffer = getInputBuffer();
		try {
			if (thisIsConnected) {
				// readInt takes 4 big-endian bytes, and the length it gives includes those bytes.
				// For example, a length of 10 puts the 4-byte prefix into the buffer and then
				// reads 6 payload bytes.
				final int theMessageLength = theInputStream.readInt();
				// A length of 4 or less stores only the prefix and reads nothing more.
				if (theMessageLength > theBuffer.remaining()) {
					throw new ReadException("Message of size " + theMessageLength + " too large for buffer of size "
							+ theBuffer.remaining());
				}
				theBuffer.putInt(theMessageLength);
				thisTotalBytes = 4;
				int thisByteRead;
				while (thisTotalBytes < theMessageLength) {
					thisByteRead = theInputStream.readByte();
					theBuffer.put((byte) thisByteRead);
					thisTotalBytes++;
				}
			} else {
				byte thisByte;
				// At end of stream, readByte throws EOFException, which is an IOException and
				// comes back as ReadException.
				while ((thisByte = theInputStream.readByte()) != 0) {
					theBuffer.put(thisByte);
					thisTotalBytes++;
				}
				// The terminator is stored and counted too. The connected flag is set only after a
				// complete handshake, so a failed handshake leaves the next read still expecting
				// one.
				theBuffer.put((byte) 0);
				thisTotalBytes++;
				thisIsConnected = true;
			}
			return thisTotalBytes;
		} catch (final IOException theReaderException) {
			throw new ReadException("Socket Channel Read Error", theReaderException);
		} catch (final BufferOverflowException theOverflowException) {
			// This is mainly reached during the handshake, which has no length check before it
			// fills the buffer.
			throw new ReadException("Message too large for buffer", theOverflowException);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#write(java.nio.ByteBuffer)
	 */
	@Override
	public void write(final ByteBuffer theBuffer) throws WriteException {
		try {
			while (theBuffer.hasRemaining()) {
				// Writing moves the buffer's position up to its limit, so the caller's buffer is
				// consumed.
				theOutputStream.write(theBuffer.get());
			}
			theOutputStream.flush();
		} catch (final Throwable theWriteError) {
			throw new WriteException("Socket Channel Writer Error", theWriteError);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#setTimeout(int)
	 */
	@Override
	public void setTimeout(final int theTimeout) throws ConnectionException {
		try {
			theSocket.setSoTimeout(theTimeout);
		} catch (final Exception theConnectionException) {
			throw new ConnectionException("Unable to set socket timeout to " + SystemProperties.getConnectionTimeout(),
					theConnectionException);
		}
	}

	/**
	 * @see com.dortaria.diffusion.connection.ConnectionChannel#close()
	 */
	@Override
	public void close() {
		try {
			// Closing the socket also closes its streams, and any failure is ignored.
			theSocket.close();
		} catch (final Exception theCloseException) {
		}
	}
}
