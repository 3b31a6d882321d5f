package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;

/**
 * Interface used by the client server to determine what needs to be done for topic loading.
 */
public interface TopicLoader {
	
	/**
	 * Used to populate topic messages whenever a client subscribes to a topic.<br>
	 * This may occur as an explicit subscription or an automatic one.
	 *
	 * @param theTopicProvider the TopicProvider for this client server.
	 * @param client the client that is to be loaded with the messages.
	 * @param topic the topic to be loaded for the client.
	 * @return true if the client was loaded successfully, false otherwise
	 * @throws APIException
	 */
	public boolean load(TopicProvider theTopicProvider,
			TopicClient client,
			Topic topic)
	throws APIException;
}
