package com.dortaria.diffusion.api;

/**
 * Enumerated type of all server connection states.
 *
 * @see ServerConnection
 */
@Deprecated
public enum ServerConnectionState
{
	// Connecting to the Diffusion server.
	CONNECTING,

	// Active, connected to Diffusion server.
	CONNECTED,

	// The connection has been closed.
	CLOSED,

	// The connection is closing.
	CLOSING,

	// Credentials rejected.
	REJECTED,

	// Connection to the server has been lost.
	LOST;

	/**
	 * check if the connection is closed in some manner
	 *
	 * @return true if closed, false other wise
	 */
	public boolean closedState()
	{
		// CLOSING does not count as closed. Only the terminal states CLOSED, LOST and REJECTED
		// return true.
		return this == CLOSED || this == LOST || this == REJECTED;
	}

}
