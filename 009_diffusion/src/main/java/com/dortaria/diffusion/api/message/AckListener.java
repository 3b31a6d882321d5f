package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.List;

/**
 * Interface used to listen for messages that have not been acknowledged in
 * the timeout period 
 * 
 * @see com.dortaria.diffusion.api.message.TopicMessage#setAckTimeout(long)
 */
public interface AckListener 
{
	// /////////////////////
	// Operational Methods //
	// /////////////////////

	/**
	 * Called to notify the client that a message has not been ack by the timeout
	 * period
	 * 
	 * @param msgId The id of the message
	 * @param clients The list of topic clients
	 * @throws APIException
	 */	
	public void messageNotAcknowledged(String msgId, List<TopicClient> clients) throws APIException; 

}
