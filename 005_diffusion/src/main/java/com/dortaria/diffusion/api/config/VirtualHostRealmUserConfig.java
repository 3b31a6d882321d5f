package com.dortaria.diffusion.api.config;

/**
 * Virtual host realm user configuration.
 * 
 */
public interface VirtualHostRealmUserConfig extends Config
{
    /**
     * @return the name of the user.
     */
    public String getName();

    /**
     * @return the password for the user.
     */
    public String getPassword();
}
