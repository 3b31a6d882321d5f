package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.topic.TopicAliasMap;

import java.nio.ByteBuffer;

/**
 * A Message Unpacker for messages sent by the event publisher
 */
public final class MessageFromEventPublisherUnpacker extends MessageUnpacker {
		
		/**
		 * Unpacks an event publisher message
		 *
		 *
		 * @param aBuffer
		 *            - a message buffer
		 * @param anAliasMap
		 *            - the topic alias map
		 * @return the message
		 * @throws InboundMessageException
		 *             - if the message cannot be unpacked or its type is unknown
		 */
		public static MessageImpl unpack(ByteBuffer aBuffer, TopicAliasMap anAliasMap)
														  throws InboundMessageException {
			// Read outside the try, so a failure here is not wrapped.
			final byte type = getMessageType(aBuffer);
			
				try {
					if (type == MessageTypes.DELTA) {
						// DELTA and LOAD are the only types given the alias map.
						return new DeltaMessage(aBuffer, getPoolForMessage(aBuffer), anAliasMap);
					} else if (type ==  MessageTypes.LOAD) {
						return new TopicLoadMessage(aBuffer, getPoolForMessage(aBuffer), anAliasMap);
					} else if (type == MessageTypes.CLOSE) {
						return new CloseRequestMessage();
					}
				} catch (Throwable ex) {
					throw new InboundMessageException(ex);
				}
				// Every other code, even ones other unpackers accept such as ACK, is rejected
				// here.
				throw new InboundMessageException("Unrecognised message type " + type);
			}
	
}
