package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.message.MessageTypes;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A notification to an external data provider that a client
 * has connected
 */
public final class ClientConnectedNotification extends ExternalPublisherControlMessage {

	/* Instance data */
	/**
	 * The id of the client that has connected
	 */
	private String theClientID;

	/**
	 * The topics that the client has subscribed to
	 */
	private TopicSet theTopics;

	/**
	 * Create a message from a buffer
	 */
	public ClientConnectedNotification(ByteBuffer aByteBuffer) throws MessageException {
		// Client id and topics stay unset until applyFixedHeaders runs.
		super(MessageTypes.CLIENT_CONNECTED, aByteBuffer);
	}

	/**
	 * Create a Client Connected Message
	 * @param aClientID - the client id
	 * @param topics - the initial topics for the client
	 * @throws MessageException 
	 */
	public ClientConnectedNotification(String aClientID, TopicSet topics) throws MessageException {
		super(MessageTypes.CLIENT_CONNECTED);
		theClientID = aClientID;
		theTopics = topics;
		// The order is client id, then topics. The topics travel as their toString text and are
		// rebuilt with new TopicSet(String), so those two must round-trip. A null TopicSet throws
		// here.
		setFixedHeaders(theClientID, theTopics.toString());
	}

	/**
	 * Is this a client connected message?
	 * 
	 * @return true if it is a client connected message
	 */
	public boolean isClientConnected() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
	 */
	protected void applyFixedHeaders(List<String> aListOfHeaders,
			MessageHeaderTransformer aTransformer) throws MessageException {
		theClientID =aListOfHeaders.get(0);	
		// Header 1 is parsed back into a TopicSet; the header order must match the constructor.
		theTopics = new TopicSet(aListOfHeaders.get(1));
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
	 */
	protected int getNumberOfFixedHeaders() {
		// Two headers: client id and topic set text.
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
	 * Get the topics the client has subscribed to
	 * @return the list of initial topic subscriptions for the client
	 */
	public TopicSet getTopics() {
		return theTopics;
	}
}
