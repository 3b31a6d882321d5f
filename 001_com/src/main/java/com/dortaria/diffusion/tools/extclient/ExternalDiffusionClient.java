/*
 * Adapts an ExternalClientConnection to the tool's controller. The constructor only configures the
 * connection (servers, credentials, message and ping listeners) and does not connect. The
 * callbacks wrap disconnects, server messages and ping replies in events and pass them to the
 * controller.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.message.ServerPingMessage;
import com.dortaria.diffusion.api.message.ServerPingResponseListener;
import com.dortaria.diffusion.api.message.TopicMessage;

public class ExternalDiffusionClient implements ServerConnectionListener , ServerPingResponseListener
{
	private ExternalClientConnection theClient;
	private ExternalClientController theController;

	ExternalDiffusionClient (ExternalClientController controller, Credentials credentials, ServerDetails... servers)throws Exception
	{
		theController = controller;
		theClient = new ExternalClientConnection ();
		theClient.setServerDetails(servers);
		theClient.setDefaultListener (this);
		theClient.setPingResponseListener(this);
		theClient.setCredentials(credentials);
	}

	/**
	 * Returns the configured connection, so the caller can act on the same instance that has this
	 * object as its listener.
	 */
	ExternalClientConnection getClientConnection ()
	{
		return theClient;
	}

	public void serverConnected (ServerConnection serverConnection)	throws APIException
	{
	}

	public void serverDisconnected (ServerConnection serverConnection)
	{
		// 9: disconnected
		theController.processEvent(new ExternalClientEvent (this, 9));
	}

	public void messageFromServer (ServerConnection serverConnection, TopicMessage message)
	{
	    theController.processEvent(new ExternalClientMessageEvent (this, message));
	}

	public void serverPingResponse(String clientID, ServerPingMessage message) throws APIException
	{
		theController.processEvent(new ExternalClientPingEvent(this, message));
	}
}
