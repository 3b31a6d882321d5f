/*
 * Holds the connection type, capabilities and credentials taken from a connection message, plus
 * two abstract hooks for answering it. The setters are protected and final, so only subclasses
 * fill the values in, while the getters are public; until set, the type is 0 and the other two are
 * null.
 */
package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.api.Credentials;

/**
 * Class that contains the information contained in a connection message.
 */
public abstract class ConnectionDetails {
	private byte theConnectionType = 0;
	private ConnectionCapabilities theCapabilities = null;
	private Credentials theCredentials = null;

	protected ConnectionDetails() {

	}

	protected final void setConnectionType(byte connectionType) {
		theConnectionType = connectionType;
	}

	public final byte getConnectionType() {
		return theConnectionType;
	}

	protected final void setCapabilities(
			ConnectionCapabilities capabilities) {
		theCapabilities = capabilities;
	}

	public final ConnectionCapabilities getCapabilities() {
		return theCapabilities;
	}

	protected final void setCredentials(Credentials credentials) {
		theCredentials = credentials;
	}

	public final Credentials getCredentials() {
		return theCredentials;
	}

	public abstract void writeConnectedResponse(String... data) throws ConnectionException;

	public abstract void writeRejectedResponse() throws ConnectionException;
}
