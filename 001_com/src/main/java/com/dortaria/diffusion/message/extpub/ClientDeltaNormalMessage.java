package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * A delta message for a topic sent from an external publisher to a client
 */
public final class ClientDeltaNormalMessage extends ClientDeltaMessage {

	/**
	 * Create a client delta message from a buffer
	 * 
	 * @param aByteBuffer
	 *            - the buffer
	 * @param aBufferPool
	 *            - the buffer pool from which larger buffers may be
	 *            allocated
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	public ClientDeltaNormalMessage(
			ByteBuffer aByteBuffer, 
			ByteBufferPool aBufferPool)
			throws MessageException {
		// The message starts as CLIENT_DELTA (61) and is not expedited unless setExpedited(true)
		// is called.
		super(MessageTypes.CLIENT_DELTA, aByteBuffer, aBufferPool);
	}

	/**
	 * Create a client delta message from a normal message
	 * 
	 * @param aClientID
	 *            - the id of the client to send the message to
	 * @param aMessage
	 *            - the originator message to be cloned
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	public ClientDeltaNormalMessage(
			String aClientID, 
			TopicMessageImpl aMessage)
			throws MessageException {
		// The topic name is taken from the source message rather than passed separately.
		super(MessageTypes.CLIENT_DELTA, aClientID, aMessage.getTopicName(), aMessage);
	}
	
	/**
	 * Create a client delta message for a client and topic
	 * 
	 * @param aClientID
	 *            - the id of the client to send the message to
	 * @param aTopic
	 *            - the topic name
	 * @param aBufferPool
	 *            - an optional buffer pool from which larger buffers may
	 *            be allocated
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	public ClientDeltaNormalMessage(
			String aClientID, 
			String aTopic,
			ByteBufferPool aBufferPool)
			throws MessageException {
		// The buffer pool may be null, as the parameter is documented as optional.
		super(MessageTypes.CLIENT_DELTA, aClientID, aTopic, aBufferPool);
	}
	
	/**
	 * Create a new client message (from cloning an existing message)
	 * 
	 * @param aMessage
	 *            - the originator message to be cloned
	 * 
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	private ClientDeltaNormalMessage(
			ClientDeltaNormalMessage aMessage) throws MessageException {
		// The type passed is always CLIENT_DELTA, even if the source had been switched to
		// expedited through setExpedited.
		super(MessageTypes.CLIENT_DELTA, aMessage.getClientID(), aMessage.getTopicName(), aMessage);
	}
	
	/**
	 * Duplicate this message
	 * 
	 * @return a cloned version of this message
	 */
	@Override
	public ClientTopicMessage duplicate() throws MessageException {
		// The copy keeps the client id and topic and takes its content from this message.
		return new ClientDeltaNormalMessage(this);
	}
}
