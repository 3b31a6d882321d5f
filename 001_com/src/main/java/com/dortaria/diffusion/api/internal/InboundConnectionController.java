package com.dortaria.diffusion.api.internal;

/**
 * Adds the final acceptance step for an inbound connection.
 */
public interface InboundConnectionController extends ConnectionController {
	/**
	 * Finally accepts a connection.
	 */
	void acceptConnection() throws Exception;
}
