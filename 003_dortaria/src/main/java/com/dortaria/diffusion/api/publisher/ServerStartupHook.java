package com.dortaria.diffusion.api.publisher;

/**
 * Hook that allows systems to take actions when the server is starting up.
 */
public interface ServerStartupHook {

	/**
	 * Called when the server is starting.
	 * @return the result of the hook
	 */
	public boolean serverStarting();

}
