package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicStatus;

/**
 * Interface that can be used to receive updates for server connection events.
 *
 */
@Deprecated
public interface ServerConnectionListener
{
	// Connected to the server
	void serverConnected(ServerConnection aConnection);

	// message arrives on the connection
	void messageFromServer(ServerConnection aConnection, TopicMessage aMessage);

	// status for a topic has changed
	void serverTopicStatusChanged(ServerConnection aConnection, String aTopic, TopicStatus statusCode);

	// Credentials rejected by the server
	void serverRejectedCredentials(ServerConnection aConnection, Credentials aCredentials);

	// disconnected from the server
	void serverDisconnected(ServerConnection aConnection);

}
