package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

/**
 * Implementation of {@link GeoIpConfig}
 * 
 */
public final class GeoIpConfigImpl extends ConfigImpl implements GeoIpConfig {

	/**
	 * The default file name
	 */
	public final static String DEFAULT_FILENAME = "../data/GeoLiteCity.dat";

	/**
	 * The {@link ServerConfig} that owns this {@link GeoIpConfig}.
	 */
	private final ServerConfig theServer;

	/**
	 * The name of the GeoIP data file.
	 */
	private String theFileName;

	/**
	 * Whether GeoIP is enabled.
	 */
	private boolean thisIsEnabled ;

	/**
	 * Create a {@link GeoIpConfig} instance.
	 */
	public GeoIpConfigImpl(ServerConfig server) {

		// GeoIP starts enabled and uses the default file name until setFileName is called.
		theServer = server;
		theFileName = DEFAULT_FILENAME;
		thisIsEnabled = true;
	}

	/**
	 * @see GeoIpConfig#getServer()
	 */
	@Override
	public ServerConfig getServer() {

		return theServer;
	}

	/**
	 * @see GeoIpConfig#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean isEnabled) throws ConfigException {

		failIfLocked();
		thisIsEnabled = isEnabled;
	}

	/**
	 * @see GeoIpConfig#isEnabled()
	 */
	@Override
	public boolean isEnabled() {

		return thisIsEnabled;
	}

	/**
	 * @see GeoIpConfig#setFileName(String)
	 */
	@Override
	public void setFileName(String fileName) throws ConfigException {

		failIfLocked();
		// The value returned by checkAndTrim replaces the file name, including any value set
		// earlier.
		theFileName = checkAndTrim("File name", fileName);
	}

	/**
	 * @see GeoIpConfig#getFileName()
	 */
	@Override
	public String getFileName() {

		return theFileName;
	}
}
