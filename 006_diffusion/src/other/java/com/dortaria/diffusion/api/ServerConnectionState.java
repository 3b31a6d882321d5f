package com.dortaria.diffusion.api;

/*******************************************************************************
 * Class:	ServerConnectionState
 *
 * Description: Defines the possible states for the server connection.
 *
 ******************************************************************************/
public enum ServerConnectionState {

				//--------------------------------------------------------------------------------------------------
				//-----------------------------------------> ENUM Values
				//--------------------------------------------------------------------------------------------------

	/** ServerConnection is in the process of connecting. */
	CONNECTING,

	/** ServerConnection is connected. */
	CONNECTED,

	/** ServerConnection has closed. */
	CLOSED,

	/** ServerConnection is in the process of closing. */
	CLOSING,

	/** ServerConnection attempted to connect but credentials were rejected. */
	REJECTED,
	
	/** ServerConnection was connected and then was lost. */
	LOST;

	/**
	 * Check if the state is a closed one: CLOSED, LOST or REJECTED.
	 * @return				True if the connection is closed.
	 */
	public boolean closedState()
	{
		// A connection that is still CLOSING returns false here, as do CONNECTING and CONNECTED.
		// Callers must check the state itself to tell those three apart.
		if ((this == CLOSED) || (this == LOST) || (this == REJECTED))
		{
			return true;
		}

		// Else
		return false;
	}


} // ServerConnectionState
