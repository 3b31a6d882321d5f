package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the virtual host realm configuration.
 * 
 */
public final class VirtualHostRealmConfigImpl extends ConfigImpl implements VirtualHostRealmConfig {

	/**
	 * The virtual host to which the realm belongs.
	 */
	private final VirtualHostConfig theOwner;

	/**
	 * The unique name of the realm.
	 */
	private final String theName;

	/**
	 * The path of the realm.
	 */
	private final String thePath;

	/**
	 * The ordered map of users attached to this realm, keyed by the name.
	 */
	private final Map<String, VirtualHostRealmUserConfig> theUsers;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the virtual host to which the realm belongs
	 * @param name
	 *            the unique name of the realm
	 * @param path
	 *            the path of the realm
	 * @throws ConfigException
	 *             if any parameter is invalid
	 */
	public VirtualHostRealmConfigImpl(VirtualHostConfig owner, String name, String path) throws ConfigException {
		super();
		theOwner = owner;
		theName = checkAndTrim("Virtual host realm name", name);
		thePath = checkAndTrim("Virtual host realm path", path);
		// A LinkedHashMap keeps users in the order added, and getUsers returns them in that order.
		theUsers = new LinkedHashMap<String, VirtualHostRealmUserConfig>();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// Locks each user along with the realm. The cast holds because addUser only stores
		// VirtualHostRealmUserConfigImpl instances.
		for (VirtualHostRealmUserConfig user : theUsers.values()) {
			((VirtualHostRealmUserConfigImpl) user).setLocked(locked);
		}
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostConfig getVirtualHost() {
		return theOwner;
	}

	/**
	 * @inheritDoc
	 */
	public String getName() {
		return theName;
	}

	/**
	 * @inheritDoc
	 */
	public String getPath() {
		return thePath;
	}

	/**
	 * @inheritDoc
	 */
	public List<VirtualHostRealmUserConfig> getUsers() {
		return new ArrayList<VirtualHostRealmUserConfig>(theUsers.values());
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmUserConfig getUser(String name) {
		// The lookup uses the name exactly as passed, while addUser keys by the trimmed name.
		return theUsers.get(name);
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmUserConfig addUser(String name, String password) throws ConfigException {
		failIfLocked();

		// Duplicates are detected on the trimmed name, so "bob" and " bob" clash. The message
		// shows the name as passed.
		String userName = checkAndTrim("Virtual Host Realm user name", name);
		VirtualHostRealmUserConfig user = theUsers.get(userName);
		if (user != null) {
			throw new ConfigException("Virtual Host Realm User " + name + " is already defined");
		}
		// The user is stored only after its constructor succeeds, so an invalid password leaves
		// the map unchanged.
		user = new VirtualHostRealmUserConfigImpl(this, userName, password);
		theUsers.put(userName, user);
		return user;
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmUserConfig removeUser(String name) throws ConfigException {
		failIfLocked();
		// Returns the removed user, or null if no user has that exact name.
		return theUsers.remove(name);
	}

}
