package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * An exclusive delta message for a topic sent from an external publisher
 * to a client.
 */
public final class ClientExclusiveDeltaMessage extends ClientTopicMessageImpl {

	/**
	 * Create a client exclusive delta message from a buffer
	 * 
	 * @param aByteBuffer
	 *            - the buffer
	 * @param aBufferPool
	 *            - the buffer pool from which larger buffers may be
	 *            allocated
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	public ClientExclusiveDeltaMessage(
			ByteBuffer aByteBuffer, 
			ByteBufferPool aBufferPool)
			throws MessageException {
		// This class extends ClientTopicMessageImpl directly rather than ClientDeltaMessage, so it
		// does not get the type-switching setExpedited.
		super(MessageTypes.CLIENT_DELTA_EXCLUSIVE, aByteBuffer, aBufferPool);
	}

	/**
	 * Create a client exclusive delta for a client and topic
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
	public ClientExclusiveDeltaMessage(
			String aClientID, 
			String aTopic,
			ByteBufferPool aBufferPool)
			throws MessageException {
		// The buffer pool may be null, as the parameter is documented as optional.
		super(MessageTypes.CLIENT_DELTA_EXCLUSIVE, aClientID, aTopic, aBufferPool);
	}
	
	/**
	 * Create a new client exclusive delta message (from cloning an existing message)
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
	private ClientExclusiveDeltaMessage(
			String aClientID, 
			String aTopic, 
			DataMessageImpl aMessage)
			throws MessageException {
		super(MessageTypes.CLIENT_DELTA_EXCLUSIVE, aClientID, aTopic, aMessage);
	}
	
	/**
	 * This is a delta message
	 * @return true
	 */
	public boolean isDelta() {
		// This is declared here because the class does not inherit ClientDeltaMessage's isDelta.
		return true;
	}

	/**
	 * This is an exclusive delta message
	 * @return true
	 */
	public boolean isExclusive() {
		// Always true, since CLIENT_DELTA_EXCLUSIVE is the only type this class is ever
		// constructed with.
		return true;
	}

	/**
	 * Duplicate this message
	 * 
	 * @return the duplicated message
	 */
	@Override
	public ClientTopicMessage duplicate() throws MessageException {
		// The copy keeps the client id and topic and stays CLIENT_DELTA_EXCLUSIVE.
		return new ClientExclusiveDeltaMessage(getClientID(), getTopicName(), this);
	}
	

}
