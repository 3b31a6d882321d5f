package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.message.MessageTypes;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A notification to an external data provider that a client
 * has made an invalid subscription
 */
public final class ClientInvalidSubscriptionNotification extends ExternalPublisherControlMessage {

	/* Instance data */
	/**
	 * The id of the client
	 */
	private String theClientID;

	/**
	 * The topic that the client cannot subscribe to
	 */
	private String theTopic;

	/**
	 * Create a message from a buffer
	 */
	public ClientInvalidSubscriptionNotification(ByteBuffer aByteBuffer) throws MessageException {
		// Client id and topic stay unset until applyFixedHeaders runs.
		super(MessageTypes.CLIENT_INVALID_SUBSCRIPTION, aByteBuffer);
	}

	/**
	 * Create a client invalid subscription notification
	 * @param aClientID - the client id
	 * @param aTopic - the topic that the client cannot subscribe to
	 * @throws MessageException 
	 */
	public ClientInvalidSubscriptionNotification(String aClientID, String aTopic) throws MessageException {
		super(MessageTypes.CLIENT_INVALID_SUBSCRIPTION);
		theClientID = aClientID;
		theTopic = aTopic;
		// The order is client id, then topic, which is the order applyFixedHeaders reads them
		// back.
		setFixedHeaders(theClientID, theTopic);
	}

	/**
	 * Is this a client invalid subscription message?
	 * 
	 * @return true if it is a client invalid subscription message
	 */
	public boolean isClientInvalidSubscription() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
	 */
	protected void applyFixedHeaders(List<String> aListOfHeaders,
			MessageHeaderTransformer aTransformer) throws MessageException {
		theClientID =aListOfHeaders.get(0);	
		// Header 1 is the topic; header 0 is the client id.
		theTopic = aListOfHeaders.get(1);
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
	 */
	protected int getNumberOfFixedHeaders() {
		// Must equal the two values passed to setFixedHeaders.
		return 2;
	}

	/**
	 * Get the client ID
	 * @return the client ID
	 */
	public String getClientID() {
		return theClientID;
	}

	/**
	 * Get the topic that the client cannot subscribe to
	 * @return the topic
	 */
	public String getTopic() {
		return theTopic;
	}
}
