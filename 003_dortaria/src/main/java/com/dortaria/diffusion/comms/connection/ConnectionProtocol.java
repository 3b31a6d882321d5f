package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Constants and utilities for communications between client and servers.
 */
public final class ConnectionProtocol {
	/** The protocol identifier for incoming clients using the outbound connection. */
	public static final byte PROTOCOL_BYTE = '#';

	/**
	 * If adding new revisions of the client protocol, be sure to create a new
	 * version of the handshake in the clients comms package.
	 */
	public static final int PROTOCOL_VERSION = 4;

	/** the string representation of the protocol version. */
	public static final String PROTOCOL_VERSION_STRING = "4";

	/** the byte representation of the protocol version. */
	public static final byte PROTOCOL_VERSION_BYTE = (byte) PROTOCOL_VERSION;

	/**
	 * Place the protocol header consisting of the protocol byte and the
	 * version into the specified buffer.
	 * 
	 * @param buffer
	 *            the buffer
	 */
	public static void putProtocolHeader(ByteBuffer buffer) {
		// The header is always two bytes, '#' followed by version 4.
		buffer.put(PROTOCOL_BYTE);
		buffer.put(PROTOCOL_VERSION_BYTE);
	}

	/**
	 * Format a connection response with the specified data.
	 * @param response the response byte
	 * @param data the additional data
	 * @return the formatted connection response.
	 * @throws ConnectionException if the connection response cannot be formatted.
	 */
	public static ByteBuffer formatConnectionResponse(byte response, String... data) throws ConnectionException {
		try {
			// Fixed at 1024 bytes. Data that does not fit overflows the buffer, and that failure,
			// like a null data item, is rethrown below as a ConnectionException.
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			ConnectionProtocol.putProtocolHeader(buffer);
			buffer.put(response);

			// size of the message length field
			buffer.put((byte) MessageUtils.getMessageLengthSize());

			// write the data items, delimited
			boolean delimiter = false;
			for (String dataItem : data) {
				// Byte 2 goes between items only, never before the first or after the last. With
				// no items, the terminating 0 follows the length-size byte directly.
				if (delimiter) {
					buffer.put((byte) 2);
				}
				else {
					delimiter = true;
				}
				// Items are UTF-8, so a non-ASCII character takes more than one byte. Response r
				// with items "ab" and "c" takes 4 header bytes, 2, 1 delimiter, 1 and the
				// terminator: 9 bytes in all.
				buffer.put(dataItem.getBytes("UTF-8"));
			}

			// terminate headers
			buffer.put((byte) 0);

			// adjust the buffer to prepare for reading from it
			buffer.flip();
			// Flipped, so the position is 0 and the limit is the number of bytes written.
			return buffer;
		}
		catch (Throwable ex) {
			// failed to write connection response
			throw new ConnectionException("Unable to format connection response", ex);
		}
	}
}
