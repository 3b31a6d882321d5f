package com.dortaria.diffusion.api.extpub;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * Listener interface for an external publisher instance.
 */
public interface ExternalPublisherListener {
	/**
	 * The external publisher has started.
	 * 
	 * @throws APIException
	 *             throw to prevent the publisher from executing
	 */
	void publisherStarted() throws APIException;

	/**
	 * A message has been received from the event publisher.
	 * 
	 * @param message
	 *            the message
	 * @throws APIException
	 *             throw to prevent the message from being sent
	 */
	void messageFromEventPublisher(TopicMessage message) throws APIException;

	/**
	 * The supplied topic message has been received from a client.
	 * 
	 * @param message
	 *            the message
	 * @throws APIException
	 *             throw to reject the message
	 */
	void messageFromClient(ClientTopicMessage message) throws APIException;

	/**
	 * A client has been subscribed to the specified topic.
	 * 
	 * @param clientID
	 *            ClientID
	 * @param topic
	 *            the topic
	 * @throws APIException
	 *             throw to prevent the subscription
	 */
	void clientSubscribed(String clientID, String topic) throws APIException;

	/**
	 * A client has connected to the server.
	 * 
	 * @param clientID
	 *            the Diffusion client ID
	 * @param subscriptions
	 *            the proposed subscriptions for this client
	 * @throws APIException
	 *             throw to reject the client connection
	 */
	void clientConnected(String clientID, TopicSet subscriptions)
			throws APIException;

	/**
	 * The client has been resolved.
	 * 
	 * @param clientID
	 *            ClientID
	 * @param details
	 *            the resolved details
	 */
	void clientResolved(String clientID, WhoIsDetails details)
			throws APIException;

	/**
	 * The specified client has attempted to subscribe to an invalid or
	 * malformed topic or selector
	 * 
	 * @param clientID
	 *            ClientID
	 * @param topic
	 *            the topic
	 */
	void clientInvalidSubscription(String clientID, String topic)
			throws APIException;

	/**
	 * The specified client has been unsubscribed from the topic.
	 * 
	 * @param clientID
	 *            ClientID
	 * @param topic
	 *            the topic
	 * @throws APIException
	 *             throw to prevent the unsubscription
	 */
	void clientUnsubscribed(String clientID, String topic) throws APIException;

	/**
	 * The size of the client message queue for the specified client has reached
	 * one of the registered thresholds.
	 * 
	 * @param clientID
	 *            ClientID
	 * @param increasing
	 *            true if the queue size is increasing
	 * @param threshold
	 *            the message queue size which has been reached
	 */
	void clientQueueThreshold(String clientID, boolean increasing,
			int threshold) throws APIException;

	/**
	 * The specified client has been closed.
	 * 
	 * @param clientID
	 *            ClientID
	 */
	void clientClosed(String clientID) throws APIException;

	/**
	 * The publisher is being shutdown.
	 */
	void publisherStopped() throws APIException;

	/**
	 * A connection to a Diffusion server has been disconnected.
	 * 
	 * @param server
	 *            the server that has been disconnected.
	 */
	void serverDisconnected(ExternalPublisherConnection server)
			throws APIException;
}
