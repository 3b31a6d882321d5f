package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HooksConfig;

/**
 * An implementation of {@link HooksConfig}.
 *
 */
public final class HooksConfigImpl extends ConfigImpl implements HooksConfig {

	/**
	 * The class name of the startup hook.
	 */
	private String theStartupHook = null;

	/**
	 * The class name of the shutdown hook.
	 */
	private String theShutdownHook = null;

	/**
	 * Construct a {@link HooksConfig} instance.
	 */
	public HooksConfigImpl() {

		// Both hooks start as null. The setters store the class name exactly as given, including
		// null, without checking it.
	}

	/**
	 * @see HooksConfig#setStartupHook(String)
	 */
	@Override
	public void setStartupHook(String className) throws ConfigException {

		failIfLocked();
		theStartupHook = className;
	}

	/**
	 * @see HooksConfig#getStartupHook()
	 */
	@Override
	public String getStartupHook() {

		return theStartupHook;
	}

	/**
	 * @see HooksConfig#setShutdownHook(String)
	 */
	@Override
	public void setShutdownHook(String className) throws ConfigException {

		failIfLocked();
		theShutdownHook = className;
	}

	/**
	 * @see HooksConfig#getShutdownHook()
	 */
	@Override
	public String getShutdownHook() {

		return theShutdownHook;
	}
}
