package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Virtual host realm configuration.
 * 
 */
public interface VirtualHostRealmConfig extends Config
{
    /**
     * @return the name of the realm.
     */
    public String getName();

    /**
     * @return the relative path of the file containing the user mapping for
     *         this realm.
     */
    public String getPath();

    /**
     * @return the set of realm users.
     */
    public List<VirtualHostRealmUserConfig> getUsers();

    /**
     * @param name
     *            the name of the user to retrieve.
     * @return the realm user configuration of the specified name.
     */
    public VirtualHostRealmUserConfig getUser(String name);

    /**
     * @param name
     *            Add a new realm user
     * @param password
     *            with the specified name and password.
     * @return the virtual host realm user configuration
     * @throws ConfigException If the element or password is invalid.
     */
    public VirtualHostRealmUserConfig addUser(String name, String password) throws ConfigException;

    /**
     * @param name of the realm user to remove
     * @return the virtual host realm user configuration
     * @throws ConfigException If invalid.
     */
    public VirtualHostRealmUserConfig removeUser(String name) throws ConfigException;
}
