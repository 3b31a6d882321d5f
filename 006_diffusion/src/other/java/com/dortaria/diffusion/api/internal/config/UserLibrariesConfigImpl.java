package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The implementation of the user libraries configuration.
 *
 */
public final class UserLibrariesConfigImpl extends ConfigImpl implements UserLibrariesConfig {

	/**
	 * The server to which the user libraries belong.
	 */
	private final ServerConfig theOwner;

	/**
	 * The ordered set of directory paths associated with the user library.
	 */
	private final Set<String> theDirectories;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the server to which the configuration belongs
	 */
	public UserLibrariesConfigImpl(ServerConfig owner) {
		// The owner is stored as given and returned by getServer.
		theOwner = owner;
		// A LinkedHashSet keeps directories in the order first added and drops duplicates, so
		// adding the same path twice leaves one entry at its first position.
		theDirectories = new LinkedHashSet<String>();
	}

	/**
	 * @inheritDoc
	 */
	public ServerConfig getServer() {
		return theOwner;
	}

	/**
	 * @inheritDoc
	 */
	public List<String> getDirectories() {
		// Returns a copy, so changes to the returned list never reach this configuration.
		return new ArrayList<String>(theDirectories);
	}

	/**
	 * @inheritDoc
	 */
	public void addDirectory(String directory) throws ConfigException {
		failIfLocked();
		// A null directory is ignored rather than rejected.
		if (directory != null) {
			theDirectories.add(directory);
		}
	}

	/**
	 * @inheritDoc
	 */
	public void removeAllDirectories() {
		theDirectories.clear();
	}
	
}
