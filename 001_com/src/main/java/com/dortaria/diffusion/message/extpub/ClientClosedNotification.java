package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.message.MessageTypes;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A notification to an external data provider that a client
 * has closed
 */
public final class ClientClosedNotification extends ExternalPublisherControlMessage {

	/* Instance data */

	/**
	 * The id of the client that has closed
	 */
	private String theClientId;
	
	/**
	 * Create a message from a buffer
	 */
	public ClientClosedNotification(ByteBuffer aByteBuffer) throws MessageException {
		// theClientId is not set by this constructor; it is assigned only when applyFixedHeaders
		// runs.
		super(MessageTypes.CLIENT_CLOSED, aByteBuffer);
	}

	/**
	 * Create a client closed message
	 * @param aClientId -the client id
	 */
	public ClientClosedNotification(String aClientId) throws MessageException {
		super(MessageTypes.CLIENT_CLOSED);
		theClientId = aClientId;
		// Header index 0 carries the client id; applyFixedHeaders reads the same position back.
		setFixedHeaders(theClientId);
	}
	
	/**
	 * Is this a client closed message?
	 * 
	 * @return true if it is a client closed message
	 */
	public boolean isClientClosed() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
	 */
	protected void applyFixedHeaders(List<String> aListOfHeaders,
			MessageHeaderTransformer aTransformer) throws MessageException {
		// Reads exactly one header, matching getNumberOfFixedHeaders.
		theClientId = aListOfHeaders.get(0);	
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
	 */
	protected int getNumberOfFixedHeaders() {
		// Must equal the number of values passed to setFixedHeaders in the other constructor.
		return 1;
	}
	
	/**
	 * Get the client id
	 * @return the client id
	 */
	public String getClientId() {
		return theClientId;
	}
}
