package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.ManagementUserConfig;

/**
 * Implementation of {@link ManagementUserConfig}.
 * 
 */
public final class ManagementUserConfigImpl extends ConfigImpl implements ManagementUserConfig {

    /** The parent configuration. */
    private final ManagementConfig  theOwner;

    /** The user's name. */
    private final String            theName;

    /** The user's password (in clear text). */
    private String                  thePassword   = null;

    /** Indicates whether this is a read-only user. */
    private boolean                 thisIsReadOnly   = false;

    /**
     * Construct a management user configuration.
     * 
     * @param owner the parent configuration
     * @param name the user's name
     * @throws ConfigException on error
     */
    public ManagementUserConfigImpl(ManagementConfig owner, String name)
        throws ConfigException {

        theOwner = owner;
        // A failing name check aborts construction, so no account exists with an unchecked name.
        theName = checkAndTrim("Management user name", name);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#getManagement()
     */
    /** {@inheritDoc} */
    @Override
    public ManagementConfig getManagement() {
        return theOwner;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#getName()
     */
    /** {@inheritDoc} */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#setPassword(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setPassword(String password) throws ConfigException {
        failIfLocked();
        // The password goes through the same checkAndTrim as names, so it is not stored exactly as
        // typed. Until this is called, the password is null.
        thePassword = checkAndTrim("Management user password", password);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#getPassword()
     */
    /** {@inheritDoc} */
    @Override
    public String getPassword() {
        return thePassword;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#setReadOnly(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setReadOnly(boolean readOnly) throws ConfigException {
        failIfLocked();
        // Accounts are not read-only unless this is set to true.
        thisIsReadOnly = readOnly;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementUserConfig#isReadOnly()
     */
    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly() {
        return thisIsReadOnly;
    }
}
