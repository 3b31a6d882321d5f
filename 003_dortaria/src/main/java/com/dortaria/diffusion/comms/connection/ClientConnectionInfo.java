package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.ClientState;
import com.dortaria.diffusion.comms.tcp.TCPConnectionInfo;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.webserver.services.clientservice.ClientHTTPRequestHelper;

/**
 * A container for client connection related data.
 */
public class ClientConnectionInfo extends ConnectionInfo {
	private TopicSet theInitialTopics;
	private String theClientID;
	/**
	 * Stays IDLE unless setInitialState is called; neither constructor changes it.
	 */
	private ClientState theInitialState = ClientState.IDLE;

	/**
	 * Construct the connection information from an HTTP request from a
	 * client.
	 * 
	 * @param request the HTTP request from a client
	 */
	public ClientConnectionInfo(HTTPRequestImpl request) {
		setRemoteAddress(request.getRemoteAddress());

		theClientID = ClientHTTPRequestHelper.getClientID(request);
		theInitialTopics = ClientHTTPRequestHelper.getTopics(request);
		setProtocolVersion(ClientHTTPRequestHelper.getClientProtocolVersion(request));
		setCredentials(ClientHTTPRequestHelper.getCredentials(request));
		setConnectionType(ClientHTTPRequestHelper.getConnectionType(request));
		// Must follow setConnectionType, because getCapabilities reads the connection type set
		// just above.
		setCapabilities(getCapabilities(request));
	}

	private ConnectionCapabilities getCapabilities(HTTPRequestImpl request) {
		// this determines whether we consider this connection to be able to
		// handle all the different encryption, compression and encoding allowed
		// on the system
		ConnectionTypeImpl connectionType = (ConnectionTypeImpl) getConnectionType();
		switch (connectionType.getId()) {
		case 61:
		case 70:
		case 71:
		case 72:
			return ConnectionCapabilities.ALL_CAPABILITIES;
		default:
			return ConnectionCapabilities.NO_CAPABILITIES;
		}
	}

	/**
	 * Construct a new connection info from a TCP connection info.
	 * 
	 * @param copyFrom the TCP connection info to copy from
	 */
	public ClientConnectionInfo(TCPConnectionInfo copyFrom) {
		// Data item 0 holds the initial topics and item 1 the client ID. The initial state keeps
		// its IDLE default.
		super(copyFrom);
		// decode the data items
		theInitialTopics = new TopicSet(copyFrom.getDataItem(0));
		theClientID = copyFrom.getDataItem(1);
	}

	/**
	 * Set the initial topics for this client connection info.
	 * 
	 * @param initialTopics the initial topics; must not be <code>null</code>
	 */
	public void setInitialTopics(TopicSet initialTopics) {
		theInitialTopics = initialTopics;
	}

	/**
	 * Obtain the set of initial topics for this client connection info.
	 * 
	 * @return the initial topics
	 */
	public TopicSet getInitialTopics() {
		return theInitialTopics;
	}

	/**
	 * Set the client ID.
	 * 
	 * @param clientID the client ID.
	 */
	public void setClientID(String clientID) {
		theClientID = clientID;
	}

	/**
	 * Obtain the client ID; may be <code>null</code> if unset.
	 * 
	 * @return the client ID
	 */
	public String getClientId() {
		return theClientID;
	}

	/**
	 * Sets the initial state to use for the client.
	 * 
	 * @param initialState
	 *            the initial state of the client
	 */
	public void setInitialState(ClientState initialState) {
		theInitialState = initialState;
	}

	/**
	 * Obtains the initial state to use for the client.
	 * 
	 * @return the initial state of the client, or {@link ClientState#IDLE} if
	 *         not set.
	 */
	public ClientState getInitialState() {
		return theInitialState;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (theClientID != null) {
			sb.append(", Client ID=").append(theClientID);
		}

		// may be empty set of topics
		if (!theInitialTopics.isEmpty()) {
			sb.append(", Initial Topics=").append(theInitialTopics);
		}
		return sb.toString();
	}
}
