package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.InboundMessageException;

import java.nio.ByteBuffer;

/**
 * A Message Unpacker for messages sent to the event publisher
 */
public final class MessageToEventPublisherUnpacker extends MessageUnpacker {
	
	/**
	 * Unpacks a message sent to the event publisher
	 *
	 *
	 * @param aBuffer
	 *            - a message buffer
	 * @return the message
	 * @throws InboundMessageException
	 *             - if the message cannot be unpacked or its type is unknown
	 */
	public static MessageImpl unpack(ByteBuffer aBuffer)
	throws InboundMessageException {
		final byte type = getMessageType(aBuffer);
		
			try {
				// CLOSE is the only type accepted on this path; any other code is reported as
				// unrecognised.
				if (type == MessageTypes.CLOSE) {
					return new CloseRequestMessage();
				}
			} catch (Throwable ex) {
				throw new InboundMessageException(ex);
			}
			throw new InboundMessageException("Unrecognised message type " + type);
		}

}
