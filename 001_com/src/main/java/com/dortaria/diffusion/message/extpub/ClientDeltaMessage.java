package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * The base type of a client delta message from an external publisher.
 */
public abstract class ClientDeltaMessage extends ClientTopicMessageImpl {

	/**
	 * Create a client delta message (base type)
	 * 
	 * @param aMessageType - the message type 
	 * @param aByteBuffer
	 *            - the buffer
	 * @param aBufferPool
	 *            - the buffer pool from which larger buffers may be
	 *            allocated
	 * @throws MessageException
	 *             - if the message cannot be created
	 */
	protected ClientDeltaMessage(byte aMessageType, ByteBuffer aByteBuffer, ByteBufferPool aBufferPool)
			throws MessageException {
		// The type passed here can later be replaced by setExpedited.
		super(aMessageType, aByteBuffer, aBufferPool);
	}

	/**
	 * Create a client delta message (base type)
	 * 
	 * @param aMessageType - the message type 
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
	protected ClientDeltaMessage(byte aMessageType, String aClientID, String aTopic, DataMessageImpl aMessage)
			throws MessageException {
		super(aMessageType, aClientID, aTopic, aMessage);
	}

	/**
	 * Create a client delta message (base type)
	 * 
	 * @param aMessageType - the message type 
	 * @param aClientID
	 *            - the id of the client only to send the message to 
	 * @param aTopic
	 *            - the topic name
	 * @param aBufferPool
	 *            - a buffer pool
	 * @throws MessageException
	 */
	protected ClientDeltaMessage(byte aMessageType, String aClientID,
			String aTopic, ByteBufferPool aBufferPool) throws MessageException {
		super(aMessageType, aClientID, aTopic, aBufferPool);
	}
	
	/**
	 * Sets this Message to be Expedited (or not), switching the message
	 * type between expedited and normal delta.
	 * 
	 * @param aFlag
	 *            - if the message is to be expedited
	 */
	public final void setExpedited(boolean aFlag) {
		// The flag and the type code are changed together, so the type written always matches the
		// expedited setting. For example, setExpedited(true) on a normal delta turns code 61 into
		// 63. The method is final so subclasses cannot break this pairing.
		super.setExpedited(aFlag);
		if (aFlag) {
			setMessageType(MessageTypes.CLIENT_DELTA_EXPEDITED);
		} else {
			setMessageType(MessageTypes.CLIENT_DELTA);
		}
	}
	
	/**
	 * Returns true if this is a delta message
	 * 
	 * @return true if this is a delta message
	 */
	public final boolean isDelta() {
		// Final, so every subclass reports itself as a delta.
		return true;
	}
	
}
