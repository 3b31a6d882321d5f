package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.ClientCategory;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.clients.ClientImpl;

import java.nio.ByteBuffer;

/**
 * A utility to log the messages inside a buffer
 */
public final class MessageLogger {

	/**
	 * Log the messages in a byte buffer. The contents of the buffer are
	 * unchanged
	 * 
	 * @param aPrefix
	 *            - message prefix
	 * @param aClient
	 *            - the client writing the message
	 * @param aBuffer
	 *            - the buffer
	 */
	public static void logMessageBuffer(String aPrefix, ClientImpl aClient,
			ByteBuffer aBuffer) {
		// The logger may be null; log then writes to standard output.
		final LogWriter logger = aClient.getLogger();
		if (aClient.getClientType().isCategory(ClientCategory.HTTP)) {
			// HTTP clients get one summary line; all other clients get one line per decoded
			// message.
			logHTTPMessage(aClient, logger, aBuffer);
		} else {
			logLLLTEMessage(aPrefix, logger, aBuffer);
		}
	}
	/**
	 * Log a buffer peformatted for writing on a LLLTE connection
	 * 
	 * @param aPrefix
	 *            - message prefix
	 * @param aLogWriter
	 *            - the log writer
	 * @param aBuffer
	 *            - the buffer
	 */
	private static void logLLLTEMessage(String aPrefix, LogWriter aLogWriter,
			ByteBuffer aBuffer) {
		// Saved so the finally block can put the caller's position back even if unpacking throws.
		final int currentPos = aBuffer.position();
		int limit = aBuffer.limit();
		int aMessageLength = 0;
		ByteBuffer currentBuffer = aBuffer;
		String prefix = (aPrefix != null) ? aPrefix : "";
		int numberOfMessages = 0;

		try {
			// Lengths are read with the absolute getInt(0), so each message must start at index 0
			// of the current buffer.
			aBuffer.rewind();
			// Each message begins with a four-byte length that includes itself. With messages of
			// 10 and 6 bytes and a limit of 16, the first pass reads 10 and slices to a limit of
			// 6. The second pass reads 6, and the loop ends because the limit of 6 is not greater
			// than 6.
			while (limit > 0) {
				// A length needs four bytes; fewer left over are superfluous.
				if (limit > 3) {
					
					aMessageLength = currentBuffer.getInt(0);
					try {
						final MessageImpl aMessage = AnyMessageUnpacker.unpack(currentBuffer);
						log(aLogWriter, prefix + aMessage);
						numberOfMessages++;
					} catch (Throwable ex) {
						log(aLogWriter, prefix + "Message unpack error -" + ex.getLocalizedMessage());
					}
					
					if (limit > aMessageLength) {
						// Create a new buffer now pointing at the subsequent message
						currentBuffer.position(aMessageLength);
						// Slicing makes index 0 the start of the next message.
						currentBuffer = currentBuffer.slice();
						limit = currentBuffer.limit();
					} else {
						break;
					}
				} else {
					log(aLogWriter, prefix + "Message buffer has superfluous byte at end");
					break;
				}
			}
		} finally {
			aBuffer.position(currentPos);
		}
		// The count line is written only when more than one message was decoded.
		if (numberOfMessages > 1) {
			log(aLogWriter, prefix + numberOfMessages + " messages logged");
		}
	}

	/**
	 * Log a buffer performatted for writing on an HTTP connection
	 * 
	 * @param aClient
	 *            - the client
	 * @param aLogWriter
	 *            - the log writer
	 * @param aBuffer
	 *            - the buffer
	 */
	private static void logHTTPMessage(ClientImpl aClient,
			LogWriter aLogWriter, ByteBuffer aBuffer) {
		final StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("Writing on ");
		aBuilder.append(aClient.toString());
		aBuilder.append(" (");

		// Absolute gets from index 0 up to the limit are used, so the buffer position is neither
		// used nor changed.
		final byte[] bufferData = new byte[aBuffer.limit()];
		int index = 0;
		// When byte 0 is zero, copying starts at index 1 and stops one byte before the limit. The
		// first and last slots of bufferData then stay zero.
		final boolean ws = (aBuffer.get(0) == 0);
		int length = 0;
		// Starts at 1 because n separator bytes mean n + 1 messages.
		int messageCount = 1;
		if (ws) {
			index = 1;
			length = bufferData.length - 1;
		} else {
			length = bufferData.length;
		}
		for (int i = index; i < length; i++) {
			final byte aByte = aBuffer.get(i);
			// byte 8 separates messages
			if (aByte == 8) {
				messageCount++;
			}
			bufferData[i] = aByte;
		}
		aBuilder.append(Integer.toString(messageCount));
		aBuilder.append(")");
		// Bytes are decoded with the platform default charset.
		aBuilder.append(new String(bufferData));
		log(aLogWriter, MessageUtils.stringToDisplayFormat(aBuilder.toString()));
	}

	/**
	 * Log a string to a log writer. This will go to stdout if no log writer is
	 * set
	 * 
	 * @param aLogWriter
	 *            - the log writer
	 * @param aString
	 *            - the string
	 */
	private static void log(LogWriter aLogWriter, String aString) {
		if (aLogWriter == null) {
			System.out.println(aString);
		} else {
			// Logged only at the finest level.
			aLogWriter.finest(aString);
		}
	}

}
