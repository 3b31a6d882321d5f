package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;

/**
 * An implementation of {@link KeyStoreConfig}.
 * 
 */
public final class KeyStoreConfigImpl extends ConfigImpl implements
	KeyStoreConfig {

	/**
	 * The key store file.
	 */
	private String theFile;

	/**
	 * The key store password.
	 */
	private String thePassword;

	/**
	 * Whether the key store is mandatory.
	 */
	private boolean thisIsMandatory;

	/**
	 * Create a {@link KeyStoreConfig} instance.
	 */
	public KeyStoreConfigImpl() {

		// By default there is no file, no password, and the key store is not mandatory.
		theFile = null;
		thePassword = null;
		thisIsMandatory = false;
	}

	/**
	 * @see KeyStoreConfig#setFile(java.lang.String)
	 */
	@Override
	public void setFile(String keyStoreFile) throws ConfigException {

		failIfLocked();
		// The file name is stored as given. Null is accepted and clears it.
		theFile = keyStoreFile;
	}

	/**
	 * @see KeyStoreConfig#getFile()
	 */
	@Override
	public String getFile() {

		return theFile;
	}

	/**
	 * @see KeyStoreConfig#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) throws ConfigException {

		failIfLocked();
		// The password is held as a plain String and returned unchanged by getPassword. Null is
		// accepted.
		thePassword = password;
	}

	/**
	 * @see KeyStoreConfig#getPassword()
	 */
	@Override
	public String getPassword() {

		return thePassword;
	}

	/**
	 * @see KeyStoreConfig#setMandatory(boolean)
	 */
	@Override
	public void setMandatory(boolean isMandatory) throws ConfigException {

		failIfLocked();
		// Whether mandatory can be set independently of whether a file has been configured.
		thisIsMandatory = isMandatory;
	}

	/**
	 * @see KeyStoreConfig#isMandatory()
	 */
	@Override
	public boolean isMandatory() {

		return thisIsMandatory;
	}
}
