package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicStatus;

/**
 * 
 * The ServerConnectionListener interface can be implemented in order to
 * receive notifications of ServerConnection events.
 *
 */
public interface ServerConnectionListener 
{
				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> Events
				//--------------------------------------------------------------------------------------------------

	/**
	 * Called when the server connection has connected.
	 *
	 * @param inServer		The server connection which is now connected.
	 */
	void serverConnected(ServerConnection inServer);

	/**
	 * Called when a message is received from the server.
	 *
	 * @param inServer		The server connection which received the topic message.
	 * @param inMessage		The incoming message, to be processed by the listener.
	 */
	void messageFromServer(ServerConnection inServer, TopicMessage inMessage);
		
	/**
	 * Called when the status of a topic has changed.
	 *
	 * @param inServer		The server connection which received the status change.
	 * @param inTopicPath	The topic path that the status has changed.
	 * @param inTopicStatus	The new status of the topic. 
	 */
	void serverTopicStatusChanged(ServerConnection inServer, String inTopicPath, TopicStatus inTopicStatus);
	
	/**
	 * Called when the server has rejected credentials.
	 * 
	 * @param inServer The server connection
	 * @param inCredentials The credentials rejected by the server
	 */
	void serverRejectedCredentials(ServerConnection inServer,Credentials inCredentials);

	/**
	 * Tells the listener that the specified Server Connection has been disconnected from the
	 * server.
	 *
	 * @param connection The server connection that has been disconnected from the server.
	 *
	 */
	void serverDisconnected(ServerConnection connection);
	
} // ServerConnectionListener
