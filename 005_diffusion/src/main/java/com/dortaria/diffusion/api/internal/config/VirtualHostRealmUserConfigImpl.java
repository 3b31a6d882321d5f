package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;

import net.jcip.annotations.Immutable;

/**
 * Configuration of a virtual host realm user.
 *
 */
@Immutable
public final class VirtualHostRealmUserConfigImpl extends ConfigImpl implements
    VirtualHostRealmUserConfig {

    private final String theName;
    private final String thePassword;

    /**
     * Constructor.
     *
     * @param name the name of the user
     * @param password the password for the user
     * @throws ConfigException if the name or password is not valid
     */
    public VirtualHostRealmUserConfigImpl(String name, String password)
        throws ConfigException {

        // Both values are replaced by what checkAndTrim returns, so the stored name and password
        // may differ from the arguments. An invalid value stops construction.
        theName = checkAndTrim("Virtual Host Realm user name", name);
        thePassword = checkAndTrim(
            "Virtual Host Realm user password", password);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getPassword() {
        return thePassword;
    }
}
