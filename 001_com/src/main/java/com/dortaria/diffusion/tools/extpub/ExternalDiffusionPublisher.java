/*
 * Wraps an ExternalPublisherConnection for the publisher test tool. Outgoing calls build a message
 * of the chosen kind and publish it. Incoming listener callbacks each become an
 * ExternalPublisherEvent subclass passed to the controller. The constructor asks for every
 * notification type and registers the first topic, and connect() must be called afterwards.
 * CONNECTION_OK is posted only when connect returns without throwing.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.extpub.ExternalPublisherConnection;
import com.dortaria.diffusion.api.extpub.ExternalPublisherListener;
import com.dortaria.diffusion.api.extpub.NotificationType;
import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.exceptions.DiffusionException;

public class ExternalDiffusionPublisher implements ExternalPublisherListener
{
	private ExternalPublisherConnection theConnection;
	private ExternalPublisherController theController;

	ExternalDiffusionPublisher (String serverName, int port, String publisherName, String topic, ExternalPublisherController controller)throws DiffusionException
	{
		theConnection = new ExternalPublisherConnection(publisherName, serverName, port);
		// Passing every NotificationType value means every client notification callback below can
		// fire.
		theConnection.setNotifications(NotificationType.values());
		theConnection.register(this, topic);
		theController = controller;
	}

	public void connect () throws DiffusionException
	{
		theConnection.connect();
		// If connect() throws, this line is skipped and the exception goes to the caller, so no
		// CONNECTION_OK event is posted.
		theController.processEvent(new ExternalPublisherEvent (this, ExternalPublisherEvent.CONNECTION_OK));
	}

	public synchronized void close ()
	{
		theConnection.close();
	}

	public void sendTopicLoad (String topic, String clientID,
			String data, byte encoding) throws DiffusionException
	{
		// All four send methods use the same steps: create the message, put the data string,
		// convert the encoding byte with Encoding.parse, then publish. Only the factory call and
		// its client ID argument differ.
		ClientTopicMessage message = theConnection.createLoadMessage(topic, clientID);
		message.put(data);
		message.setEncoding(Encoding.parse(encoding));
		theConnection.publishMessage(message);
	}

	public void broadcastMessage (String topic,	String data, byte encoding) throws DiffusionException
	{
		// Only the topic is given, with no client ID, so this message is not addressed to one
		// client.
		TopicMessage message = theConnection.createDeltaMessage(topic);
		message.put(data);
		message.setEncoding(Encoding.parse(encoding));
		theConnection.publishMessage(message);
	}

	public void sendSingleMessage (String topic, String clientID, String data, byte encoding) throws DiffusionException
	{
		ClientTopicMessage message = theConnection.createSingleClientMessage(topic, clientID);
		message.put(data);
		message.setEncoding(Encoding.parse(encoding));
		theConnection.publishMessage(message);
	}

	public void sendExclusiveMessage (String topic, String clientID, String data, byte encoding)throws DiffusionException
	{
		ClientTopicMessage message = theConnection.createExclusiveClientMessage(topic, clientID);
		message.put(data);
		message.setEncoding(Encoding.parse(encoding));
		theConnection.publishMessage(message);
	}

	public void sendRegistration(String topic) throws DiffusionException
	{
		// Uses the same call the constructor makes for the first topic, with this object as
		// listener, so later topics report through the same callbacks.
		theConnection.register(this, topic);
	}

	public void sendUnregistration(String topic) throws DiffusionException
	{
		theConnection.unregister(topic);
	}

	public void clientConnected(String clientID, TopicSet topics)
	{
		theController.processEvent(new ExternalPublisherClientConnectedEvent(this, clientID, topics));
	}

	public void clientResolved(String clientID, WhoIsDetails whoIsDetails) throws APIException
	{
		theController.processEvent(new ExternalPublisherClientResolvedEvent(this, clientID, whoIsDetails));
	}

	public void clientInvalidSubscription(String clientID, String topic)
	{
		theController.processEvent(new ExternalPublisherInvalidSubscriptionEvent(this, clientID, topic));
	}

	public void clientClosed(String clientId)
	{
		theController.processEvent(new ExternalPublisherClientClosedEvent (this, clientId));
	}

	/**
	 * Queue threshold notifications are accepted but produce no event.
	 */
	public void clientQueueThreshold(String clientID, boolean upper, int threshold) throws APIException
	{
	}

	public void clientUnsubscribed(String clientId, String topic)
	{
		// The listener parameters arrive as client then topic, but the event constructor takes
		// topic then client, hence the swapped order here.
		theController.processEvent(new ExternalPublisherClientUnsubscriptionEvent (this, topic, clientId));
	}

	public void serverDisconnected (ExternalPublisherConnection connection)
	{
		theController.processEvent(new ExternalPublisherEvent (this, ExternalPublisherEvent.DISCONNECTED));
	}

	public void publisherStarted() throws APIException
	{
		theController.processEvent(new ExternalPublisherEvent (this, ExternalPublisherEvent.START));
	}

	public void publisherStopped() throws APIException
	{
		theController.processEvent(new ExternalPublisherEvent (this, ExternalPublisherEvent.STOP));
	}

	public void messageFromClient (ClientTopicMessage message)
	{
	    theController.processEvent(new ExternalPublisherMessageEvent (this, message));
	}

	public void messageFromEventPublisher (TopicMessage message)
	{
	    theController.processEvent(new ExternalPublisherEventMessageEvent (this, message));
	}

	public void clientSubscribed (String topic, String clientId)
	{
	    // Unlike clientUnsubscribed, the parameters here already arrive topic first, matching the
	    // event constructor.
	    theController.processEvent(new ExternalPublisherClientSubscriptionEvent (this, topic, clientId));
	}
}
