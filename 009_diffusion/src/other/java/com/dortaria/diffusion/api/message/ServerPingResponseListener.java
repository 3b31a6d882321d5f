package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APIException;

/**
 * Interface used to listen to results of a ping to the server
 */
public interface ServerPingResponseListener 
{
	/**
	 * The response to a ping request.
	 * 
	 * @param refNo The ping reference
	 * @param respMsg The ping response
	 * @throws APIException
	 */
	public void serverPingResponse(String refNo, ServerPingMessage respMsg) throws APIException; 
}
