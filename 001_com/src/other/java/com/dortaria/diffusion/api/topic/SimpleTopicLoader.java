package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A simple implementation of the {@link TopicLoader} interface which creates a new load message
 * for each client.
 *
 * The abstract method populateMessage() is simply filled in with the desired data.
 *
 */
public abstract class SimpleTopicLoader implements TopicLoader {
	public boolean load(TopicProvider provider,
			TopicClient client,
			Topic topic)
	throws APIException {
		// A fresh message is made on each call, so nothing is shared between clients.
		TopicMessage message = topic.createLoadMessage();
		populateMessage(message);
		// The load reports success or failure according to the result of client.send.
		return client.send(message);
	}
	
	/**
	 * Fills the load message created for the topic with the data to be sent to the client.
	 * @param message the message to be populated.  This is expected to have the correct topic name, but no data.
	 * @throws APIException
	 */
	protected abstract void populateMessage(TopicMessage message)
	throws APIException;
}
