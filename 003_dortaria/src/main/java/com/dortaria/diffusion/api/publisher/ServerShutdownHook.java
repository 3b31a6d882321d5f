package com.dortaria.diffusion.api.publisher;

/**
 * Hook that allows systems to take actions when the server is shutting down.
 */
public interface ServerShutdownHook {

	/**
	 * Called when the server is stopping.
	 */
	public void serverStopping();

}
