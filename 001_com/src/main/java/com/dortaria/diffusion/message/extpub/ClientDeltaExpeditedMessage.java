package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * An expedited delta message for a topic sent from an external publisher
 * to a client.
 */
public final class ClientDeltaExpeditedMessage extends ClientDeltaMessage {

	/**
	 * Create an expedited client delta message from a buffer
	 * 
	 * @param aByteBuffer
	 *            - the buffer
	 * @param aBufferPool
	 *            - the buffer pool from which larger buffers may be
	 *            allocated
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	public ClientDeltaExpeditedMessage(
			ByteBuffer aByteBuffer,
			ByteBufferPool aBufferPool)
			throws MessageException {
		// The parent constructor receives CLIENT_DELTA_EXPEDITED, and setExpedited(true) sets the
		// same type again together with the flag.
		super(MessageTypes.CLIENT_DELTA_EXPEDITED, aByteBuffer,
				aBufferPool);
		// ClientDeltaMessage.setExpedited changes the type as well. Calling setExpedited(false)
		// later gives this object the CLIENT_DELTA type even though its class is expedited.
		super.setExpedited(true);
	}

	/**
	 * Create a new message (from cloning an existing message)
	 * 
	 * @param aClientID
	 *            - the id of the client to send the message to
	 * @param aTopic
	 *            - the topic name
	 * @param aMessage
	 *            - the originator message to be cloned
	 * 
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	private ClientDeltaExpeditedMessage(
			String aClientID,
			String aTopic,
			DataMessageImpl aMessage) throws MessageException {
		super(MessageTypes.CLIENT_DELTA_EXPEDITED, aClientID, aTopic, aMessage);
		super.setExpedited(true);
	}

	/**
	 * Duplicate this message
	 * 
	 * @return the duplicated message
	 */
	@Override
	public ClientTopicMessage duplicate() throws MessageException {
		// The copy keeps this message's client id and topic, and its constructor forces the
		// expedited flag and type again.
		return new ClientDeltaExpeditedMessage(getClientID(), getTopicName(),
				this);
	}
}
