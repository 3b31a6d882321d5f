package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;

/**
 * The implementation of the configuration of a user of a virtual host realm.
 * 
 */
public class VirtualHostRealmUserConfigImpl extends ConfigImpl implements VirtualHostRealmUserConfig {

	/**
	 * The realm to which the user belongs.
	 */
	private final VirtualHostRealmConfig theOwner;

	/**
	 * The name of the user.
	 */
	private final String theName;

	/**
	 * The password of the user.
	 */
	private final String thePassword;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the realm to which the user belongs
	 * @param name
	 *            the name of the user
	 * @param password
	 *            the password of the user
	 * @throws ConfigException
	 *             if any parameter is invalid
	 */
	public VirtualHostRealmUserConfigImpl(VirtualHostRealmConfig owner, String name, String password)
			throws ConfigException {
		super();
		theOwner = owner;
		// The name arrives already trimmed from addUser and is checked again here.
		theName = checkAndTrim("Virtual Host Realm user name", name);
		// The password is trimmed too, so leading and trailing spaces are not part of the stored
		// password.
		thePassword = checkAndTrim("Virtual Host Realm user password", password);
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmConfig getVirtualHostRealm() {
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
	public String getPassword() {
		return thePassword;
	}

}
