package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.ClientConnection;

/**
 * Classes that are required to be registered with the Diffusion Publisher to
 * receive Diffusion client ping responses must implement this interface.
 */
public interface ClientPingResponseListener {

	/**
	 * Called when the Publisher receives a response to a ping that it sent to 
	 * {@code client}.
	 * 
	 * @param client the client that has responded
	 * @param ping the client ping message that has been received from {@code
	 * client}
	 */
	public void clientPingResponse(ClientConnection client,
			ClientPingMessage ping);

}
