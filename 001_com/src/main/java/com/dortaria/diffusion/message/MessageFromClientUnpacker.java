package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.InboundMessageException;

import java.nio.ByteBuffer;

/**
 * A Message Unpacker for messages sent by the client
 */
public final class MessageFromClientUnpacker extends MessageUnpacker {

	/**
	 * Unpacks a message sent by a client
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
		// Read outside the try, so a failure here is not wrapped in InboundMessageException.
		final byte type = getMessageType(aBuffer);
		
			try {
				// Only this subset is accepted from a client; LOAD, ABORT, the acks and all client
				// and publisher codes fall through as unrecognised.
				if (type == MessageTypes.DELTA) {
					return new DeltaMessage(aBuffer, getPoolForMessage(aBuffer), null);
				} else if (type == MessageTypes.ACK) {
					return new AckMessage(aBuffer);
				} else if (type == MessageTypes.TOPIC_ADD) {
					return new TopicAddMessage(aBuffer);
				} else if (type == MessageTypes.TOPIC_REMOVE) {
					return new TopicRemoveMessage(aBuffer);
				} else if (type == MessageTypes.PING_SERVER) {
					return new ServerPingMessageImpl(aBuffer);
				} else if (type == MessageTypes.PING_CLIENT) {
					return new ClientPingMessageImpl(aBuffer);
				} else if (type == MessageTypes.CLOSE) {
					return new CloseRequestMessage();
				}
			} catch (Throwable ex) {
				throw new InboundMessageException(ex);
			}
			// Reached for every code not listed above, including valid types such as LOAD (20).
			throw new InboundMessageException("Unrecognised message type " + type);
		}

}
