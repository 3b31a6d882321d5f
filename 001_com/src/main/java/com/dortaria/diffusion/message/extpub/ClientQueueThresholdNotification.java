package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.message.MessageTypes;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A notification to an external data provider that a client's queue
 * has reached an upper or lower threshold.
 */
public final class ClientQueueThresholdNotification extends ExternalPublisherControlMessage {

	/* Instance data */
	/**
	 * The id of the client
	 */
	private String theClientID;

	/**
	 * Have we reached the lower or upper threshold
	 */
	private String theType;
	
	/**
	 * The queue size that has been reached
	 */
	private int theThreshold;

	/**
	 * Flag to indicate the upper threshold
	 */
	private static final String UPPER = "U";
	
	/**
	 * Flag to indicate the lower threshold
	 */
	private static final String LOWER = "L";
	
	/**
	 * Create a message from a buffer
	 */
	public ClientQueueThresholdNotification(ByteBuffer aByteBuffer) throws MessageException {
		// Client id, type and threshold stay unset until applyFixedHeaders runs.
		super(MessageTypes.CLIENT_QUEUE_THRESHOLD, aByteBuffer);
	}

	/**
	 * Create a Client queue threshold notification
	 * @param aClientID - the client id
	 * @param isUpperThreshold true if it is the upper threshold otherwise the lower
	 * @param aThreshold the threshold
	 * @throws MessageException 
	 */
	public ClientQueueThresholdNotification(String aClientID, boolean isUpperThreshold, int aThreshold) throws MessageException {
		super(MessageTypes.CLIENT_QUEUE_THRESHOLD);
		theClientID = aClientID;
		// The upper or lower choice travels as the one-letter flag "U" or "L".
		if(isUpperThreshold) {
			theType = UPPER;
		} else {
			theType = LOWER;
		}

		theThreshold = aThreshold;
		// The order is client id, flag, then threshold as decimal text, so a threshold of 500 is
		// sent as "500".
		setFixedHeaders(theClientID, theType, Integer.toString(theThreshold));
	}

	/**
	 * Is this a client queue threshold notification?
	 * 
	 * @return true if it is a client queue threshold message
	 */
	public boolean isClientQueueThreshold() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
	 */
	protected void applyFixedHeaders(List<String> aListOfHeaders,
			MessageHeaderTransformer aTransformer) throws MessageException {
		theClientID =aListOfHeaders.get(0);	
		theType = aListOfHeaders.get(1);
		// The check is exact and case-sensitive, so "u" or "upper" is rejected.
		if(!theType.equals(LOWER) && !theType.equals(UPPER)) {
			throw new MessageException("Invald threshold type " + theType);
		}
		final String threshold = aListOfHeaders.get(2);
		try {
			// Text that is not a whole number, such as "12a", or that is outside int range, such
			// as "3000000000", becomes a MessageException.
			theThreshold = Integer.parseInt(threshold);
		} catch (Throwable ex) {
			throw new MessageException("Invalid threshold value " + threshold);
		}
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
	 */
	protected int getNumberOfFixedHeaders() {
		// Three headers: client id, flag and threshold.
		return 3;
	}

	/**
	 * Get the client ID
	 * @return the client ID
	 */
	public String getClientID() {
		return theClientID;
	}

	/**
	 * Get the queue type
	 * @return true if it's the upper threshold
	 */
	public boolean isUpper() {
		// After a successful decode, exactly one of isUpper and isLower is true.
		return UPPER.equals(theType);
	}

	/**
	 * Get the queue type
	 * @return true if it's the lower threshold
	 */
	public boolean isLower() {
		return LOWER.equals(theType);
	}

	/**
	 * @return the threshold value
	 */
	public int getThreshold() {
		return theThreshold;
	}	
}
