package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.message.ClientPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Interface used to implement the listener required on the server.
 *
 */
public interface PublisherServerListener
	extends ClientPingResponseListener, AckListener {
	
	/**
	* Called when a connection is established to a client.
	*
	* @param client the {@link TopicClient} which connected
	* @throws APIException
	*/
	void clientConnected(TopicClient client) throws APIException;
	
	/**
	 * Called when a connection from a client is closed.
	 *
	 * @param client the {@link TopicClient} which closed
	 * @throws APIException
	 */
	public void clientClosed(TopicClient client) throws APIException;
	
	/**
	 * Called when a client subscribes to a topic.
	 *
	 * @param subscribingClient The {@link TopicClient} which subscribed.
	 * @param subscribedTopic The {@link Topic} the client subscribed to.
	 * @param manualSubscription <code>false</code> indicates that an automatic subscription took place. 
	 * @throws APIException
	 */
	public void subscription(TopicClient subscribingClient,
			Topic subscribedTopic,
			boolean manualSubscription)
		throws APIException;
	
	/**
	 * Called when a client tries to subscribe to a Topic, but the Topic is not valid.
	 *
	 * @param client The {@link TopicClient} which try to subscribe.
	 * @param topicName The name of the {@link Topic} the client tried to subscribe to.
	 * @throws APIException
	 */
	public void clientSubscriptionInvalid(TopicClient client, String topicName)
			throws APIException;
	
	/**
	 * Called when a client unsubscribes from a topic either deliberately or as a result of
	 * a socket/connection failure.
	 *
	 * @param unsubscribingClient The {@link TopicClient} which unsubscribed.
	 * @param unsubscribedTopic The {@link Topic} the client unsubscribed from..
	 * @throws APIException
	 */
	public void unsubscription(TopicClient unsubscribingClient, Topic unsubscribedTopic)
			throws APIException;
	
	/**
	 * Called whenever a message is received from a 'publisher' client application.
	 *
	 * @param publishingClient The {@link TopicClient} that {@link TopicMessage message} originated from.
	 * @param message The {@link TopicMessage message} that has originated from a publisher.
	 * @throws APIException
	 */
	public void messageFromPublisher(TopicClient publishingClient, TopicMessage message)
			throws APIException;
}
