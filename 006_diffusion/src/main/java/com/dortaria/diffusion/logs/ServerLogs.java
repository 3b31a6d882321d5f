/*
 * Holds one eagerly built server log provider, shared by every caller of instance().
 */
package com.dortaria.diffusion.logs;

public final class ServerLogs {

	/**
	 * Created when this class first initialises, so the provider's constructor runs then.
	 */
	private static final ServerLogProviderImpl theInstance = new ServerLogProviderImpl();

	private ServerLogs() {
		// Private constructor to prevent instantiation.
	}

	public static ServerLogProviderImpl instance() {
		return theInstance;
	}
}
