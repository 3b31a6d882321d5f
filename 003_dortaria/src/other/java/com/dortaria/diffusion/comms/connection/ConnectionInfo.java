package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;

/**
 * Encapsulates the properties of a connection. The class is abstract because
 * there are different derivations for other connection types, such as from a
 * client.
 * 
 * These connection types may be any valid type recognised by
 * {@link ConnectionType}.
 * 
 * The capabilities of a connection can only be set by subclasses.
 */
public abstract class ConnectionInfo {

	/**
	 * The connection type stays null until set, and the protocol version stays -1 until set.
	 * Capabilities are null until a subclass sets them.
	 */
	private ConnectionType theConnectionType = null;
	private ConnectionCapabilities theCapabilities;
	private Credentials theCredentials = null;
	private int theProtocolVersion = -1;
	private String theRemoteAddress = null;

	/**
	 * Construct a new connection information.
	 */
	protected ConnectionInfo() {
	}

	/**
	 * Construct a new connection information object copying the information
	 * from that specified.
	 * 
	 * @param copyFrom the connection information to copy from; must not be
	 *            <code>null</code>.
	 */
	protected ConnectionInfo(ConnectionInfo copyFrom) {
		theConnectionType = copyFrom.getConnectionType();
		// Plain field assignment: the copy shares the same capabilities and credentials objects as
		// the source.
		theCapabilities = copyFrom.getCapabilities();
		theCredentials = copyFrom.getCredentials();
		theProtocolVersion = copyFrom.getProtocolVersion();
		theRemoteAddress = copyFrom.getRemoteAddress();
	}

	/**
	 * Set the connection type for this connection information.
	 * 
	 * @param connectionType the connection type; must not be <code>null</code>
	 */
	protected final void setConnectionType(ConnectionType connectionType) {
		theConnectionType = connectionType;
	}

	/**
	 * Obtain the connection type for this connection information.
	 * 
	 * @return the connection type; should not be <code>null</code>.
	 */
	public ConnectionType getConnectionType() {
		return theConnectionType;
	}

	/**
	 * Set the capabilities for this connection information.
	 * 
	 * @param capabilities the capabilities to set
	 */
	protected final void setCapabilities(ConnectionCapabilities capabilities) {
		theCapabilities = capabilities;
	}

	/**
	 * Obtain the capabilities for this connection information.
	 * 
	 * @return the connection capabilities.
	 */
	public final ConnectionCapabilities getCapabilities() {
		return theCapabilities;
	}

	/**
	 * Set the credentials to use for connection using this connection
	 * information.
	 * 
	 * @param credentials the credentials; may be <code>null</code>.
	 */
	public final void setCredentials(Credentials credentials) {
		theCredentials = credentials;
	}

	/**
	 * Obtain the credentials to use for connection using this connection
	 * information.
	 * 
	 * @return the credentials.
	 */
	public final Credentials getCredentials() {
		return theCredentials;
	}

	/**
	 * Obtain the specific protocol version for this connection information.
	 * 
	 * @return the protocol version.
	 */
	public final int getProtocolVersion() {
		return theProtocolVersion;
	}

	/**
	 * Set the specific protocol for this connection information.
	 * 
	 * @param version the protocol version to use
	 */
	public final void setProtocolVersion(int version) {
		theProtocolVersion = version;
	}

	/**
	 * Obtain the remote address of the connection information.
	 * 
	 * @return the remote address; may be <code>null</code> if not specified.
	 */
	public String getRemoteAddress() {
		return theRemoteAddress;
	}

	/**
	 * Set the remote address for this connection information.
	 * 
	 * @param remoteAddress the remote address.
	 */
	public final void setRemoteAddress(String remoteAddress) {
		theRemoteAddress = remoteAddress;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Requires the connection type to be set and to be a ConnectionTypeImpl. Capabilities and
		// credentials may be null and print as "null".
		sb.append("Type=").append(((ConnectionTypeImpl) theConnectionType).getFullDisplayName()).append(", Version=").append(theProtocolVersion)
		  .append(", Capabilities=(").append(theCapabilities).append(")").append(", Credentials=").append(theCredentials);
		if (theRemoteAddress != null) {
			sb.append(", Address=").append(theRemoteAddress);
		}
		return sb.toString();
	}
}
