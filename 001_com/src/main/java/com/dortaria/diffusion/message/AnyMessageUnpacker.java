/*
 * Reads the message type code from the buffer, then picks the matching message constructor through
 * a single if-else chain and returns the new message. Types that carry topic data (deltas, loads
 * and their acks, and the client delta and load messages) also get the buffer pool chosen by
 * getPoolForMessage. Anything thrown while a message is built is wrapped in an
 * InboundMessageException. A type code that no branch matches falls out of the chain and is
 * reported as unrecognised.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.extpub.ClientClosedNotification;
import com.dortaria.diffusion.message.extpub.ClientConnectedNotification;
import com.dortaria.diffusion.message.extpub.ClientDeltaExpeditedMessage;
import com.dortaria.diffusion.message.extpub.ClientDeltaNormalMessage;
import com.dortaria.diffusion.message.extpub.ClientExclusiveDeltaMessage;
import com.dortaria.diffusion.message.extpub.ClientInvalidSubscriptionNotification;
import com.dortaria.diffusion.message.extpub.ClientQueueThresholdNotification;
import com.dortaria.diffusion.message.extpub.ClientResolvedNotification;
import com.dortaria.diffusion.message.extpub.ClientSubscribedNotification;
import com.dortaria.diffusion.message.extpub.ClientTopicLoadMessage;
import com.dortaria.diffusion.message.extpub.ClientUnsubscribedNotification;
import com.dortaria.diffusion.message.extpub.PublisherStartedNotification;
import com.dortaria.diffusion.message.extpub.PublisherStoppedNotification;

import java.nio.ByteBuffer;

/**
 * A Message Unpacker for all known message types
 */
public final class AnyMessageUnpacker extends MessageUnpacker {
	
	/**
	 * Unpack a message from a buffer
	 * 
	 * @param aBuffer
	 *            - a message buffer
	 * @return the message
	 * @throws InboundMessageException
	 *             - if the message cannot be unpacked or its type is unknown
	 */
	public static MessageImpl unpack(ByteBuffer aBuffer)
													  throws InboundMessageException {
		// The type is read before the try block, so anything getMessageType throws is not wrapped
		// by the catch below.
		final byte type = getMessageType(aBuffer);
		try {
			if (type == MessageTypes.DELTA) {
				// Delta and load messages are built here with a null topic alias map, so no alias
				// map is applied on this path.
				return new DeltaMessage(aBuffer, getPoolForMessage(aBuffer), null);
			} else if (type ==  MessageTypes.LOAD) {
				return new TopicLoadMessage(aBuffer, getPoolForMessage(aBuffer), null);
			} else if (type == MessageTypes.TOPIC_ADD) {
				return new TopicAddMessage(aBuffer);
			} else if (type == MessageTypes.TOPIC_REMOVE) {
				return new TopicRemoveMessage(aBuffer);
			} else if (type == MessageTypes.PING_SERVER) {
				return new ServerPingMessageImpl(aBuffer);
			} else if (type == MessageTypes.PING_CLIENT) {
				return new ClientPingMessageImpl(aBuffer);
			} else if (type == MessageTypes.ABORT) {
				// Abort, close and the two publisher notifications are built without passing the
				// buffer, so only their type code is used.
				return new AbortNotificationMessage();
			} else if (type == MessageTypes.CLOSE) {
				return new CloseRequestMessage();
			} else if (type == MessageTypes.DELTA_ACK) {
				// Acks get a buffer pool but take no alias map argument.
				return new DeltaMessageAck(aBuffer, getPoolForMessage(aBuffer));
			} else if (type == MessageTypes.LOAD_ACK) {
				return new TopicLoadMessageAck(aBuffer, getPoolForMessage(aBuffer));
			} else if (type == MessageTypes.ACK) {
				return new AckMessage(aBuffer);
				/* CLIENT MESSAGES */
			} else if (type == MessageTypes.CLIENT_DELTA) {
				// Client delta, load, exclusive and expedited messages each get their own
				// constructor and share the buffer pool lookup.
				return new ClientDeltaNormalMessage(aBuffer, getPoolForMessage(aBuffer));
			} else if (type == MessageTypes.CLIENT_LOAD) {
				return new ClientTopicLoadMessage(aBuffer, getPoolForMessage(aBuffer));
			} else if (type == MessageTypes.CLIENT_DELTA_EXCLUSIVE) {
				return new ClientExclusiveDeltaMessage(aBuffer, getPoolForMessage(aBuffer));
			} else if (type == MessageTypes.CLIENT_DELTA_EXPEDITED) {
				return new ClientDeltaExpeditedMessage(aBuffer, getPoolForMessage(aBuffer));
				/* CLIENT NOTIFICATIONS */
			} else if (type == MessageTypes.CLIENT_SUBSCRIBED) {
				return new ClientSubscribedNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_UNSUBSCRIBED) {
				return new ClientUnsubscribedNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_CLOSED) {
				return new ClientClosedNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_CONNECTED) {
				return new ClientConnectedNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_RESOLVED) {
				return new ClientResolvedNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_INVALID_SUBSCRIPTION) {
				return new ClientInvalidSubscriptionNotification(aBuffer);
			} else if (type == MessageTypes.CLIENT_QUEUE_THRESHOLD) {
				return new ClientQueueThresholdNotification(aBuffer);
			} else if (type == MessageTypes.PUBLISHER_STARTED) {
				return new PublisherStartedNotification();
			} else if (type == MessageTypes.PUBLISHER_STOPPED) {
				return new PublisherStoppedNotification();
			}
		} catch (Throwable ex) {
			throw new InboundMessageException(ex);
		}
		// Reached only when no branch matched; for example, code 26, which no constant in
		// MessageTypes holds, gives "Unrecognised message type 26".
		throw new InboundMessageException("Unrecognised message type " + type);
	}

}
