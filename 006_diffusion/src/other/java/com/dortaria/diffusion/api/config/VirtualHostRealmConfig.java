package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link VirtualHostRealmConfig} represents a realm element that is configured within a virtual host. It is used to associate the details of a virtual host realm with a realm deployment.
 */
public interface VirtualHostRealmConfig extends Config {
    
    /**
     * Returns the virtual host the realm belongs to.
     * 
     * @return the virtual host
     */
    @Deprecated
    public VirtualHostConfig getVirtualHost();
    
    /**
     * Returns the name of the realm.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Returns the path used by the realm to hold protected resources.
     * 
     * @return the path
     */
    public String getPath();
    
    /**
     * Returns a list of realm user entries.
     * 
     * @return the list of realm user entries
     */
    public List<VirtualHostRealmUserConfig> getUsers();
    
    /**
     * Returns a realm user entry.
     * 
     * @param name the user name
     * 
     * @return the user entry
     */
    public VirtualHostRealmUserConfig getUser(String name);
    
    /**
     * Adds a virtual host realm user entry.
     * 
     * @param name the user name
     * @param password the user password
     * 
     * @return the user entry
     * 
     * @throws ConfigException
     */
    public VirtualHostRealmUserConfig addUser(String name, String password) throws ConfigException;
    
    /**
     * Removes a virtual host realm user entry.
     * 
     * @param name the user name
     * 
     * @return the removed user entry
     * 
     * @throws ConfigException
     */
    public VirtualHostRealmUserConfig removeUser(String name) throws ConfigException;
    
}
