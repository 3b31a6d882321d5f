package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnectionListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.internal.OutboundConnectionController;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.nio.NIOOutboundConnectionController;
import com.dortaria.diffusion.api.internal.server.PublisherServerConnectionHandler;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;

/**
 * The class represents a connection from a Publisher to a server
 */
public final class PublisherServerConnectionImpl extends ServerConnectionImpl
		implements PublisherServerConnection {

	/**
	 * The Server Connection Manager that manages this connection
	 */
	private ServerConnectionManager theServerConnectionManager = null;
	
	/**
	 * The server details for this Server connection
	 */
	private TCPServerDetails theServerDetails = null;

	/**
	 * Whether this Server Connection is selected in the controllers iterator
	 */
	private boolean thisIsSelected = false;
	
	/**
	 * The outbound Connection Controller for this connection
	 */
	private OutboundConnectionController theConnectionController = null;
	
	/**
	 * The fail policy for this connection
	 */
	private PublisherServerConnectionFailPolicy theFailPolicy = 
								PublisherServerConnectionFailPolicy.DEFAULT;

	/**
	 * The physical server to connect to
	 * @param serverConnectionManager	The manager for this Server Connection
	 * @param name 				The name for this Server Connection
	 * @param host				The hostname of the server
	 * @param port				The port number of the server
	 * @param listener 			The supplied listener for this Server 
	 * 							Connection
	 * @throws APIException		If there's a problem with creating this Server
	 * 							Connection
	 */
	public PublisherServerConnectionImpl(ServerConnectionManager serverConnectionManager,
			String name, String host, int port, 
			ServerConnectionListener listener) throws APIException {
		
		setConnection(this);
		
		// Host and port are fixed here. No other code assigns theServerDetails, so
		// getServerDetails always returns this object.
		theServerDetails = new TCPServerDetails(host, port);
		
		setName(name);
		setDefaultListener(listener);
		theServerConnectionManager = serverConnectionManager;
	}

	/**
	 * Gets the Server Details for this Server connection
	 * @return TCP Server Details for this Server Connection
	 */
	public ServerDetails getServerDetails() {
		return theServerDetails;
	}

	@Override
	protected void resetControllers() {
		thisIsSelected = false;
	}
	
	@Override
	protected OutboundConnectionController selectNextController() 
														throws APIException {
		// This connection has a single server, so only one controller is offered per selection
		// round. After one is returned, null signals there are no more until resetControllers
		// clears the flag.
		if (thisIsSelected) {
			return null;
		}
		// Each selection builds a new controller and handler, replacing the one getController
		// returns.
		theConnectionController = 
			new NIOOutboundConnectionController(theServerDetails, 
					new PublisherServerConnectionHandler(
							theServerConnectionManager, this));
		thisIsSelected = true;
		return theConnectionController;
	}

	@Override
	public OutboundConnectionController getController() {
		// Null until selectNextController first runs.
		return theConnectionController;
	}
	
	@Override
	public PublisherServerConnectionFailPolicy getFailPolicy() {
		return theFailPolicy;
	}
	
	/**
	 * Sets the Fail Policy for this connection
	 * @param policy				The new Fail Policy
	 */
	public void setFailPolicy(PublisherServerConnectionFailPolicy policy) {
		// A null policy is ignored and the current one is kept, which starts as DEFAULT.
		if (policy != null) {
			theFailPolicy = policy;
		}
	}
	
	public boolean equals(Object obj) {
		// Connections are equal when their names are equal; host and port play no part.
		if (obj != null && obj instanceof PublisherServerConnectionImpl) {
			return ((ServerConnectionImpl) obj).getName().equals(getName());
		} 
		return false;
	}
	
	public String toString() {
		return getName();
	}
}
