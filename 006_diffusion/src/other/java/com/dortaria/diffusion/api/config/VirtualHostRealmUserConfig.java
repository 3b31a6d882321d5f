package com.dortaria.diffusion.api.config;

/**
 * {@link VirtualHostRealmUserConfig} represents a user element that is configured within a virtual host realm. It is used to associate a user with a realm.
 */
public interface VirtualHostRealmUserConfig extends Config {
    
    /**
     * Returns the virtual host realm element that this user belongs to.
     * 
     * @return the virtual host realm
     */
    @Deprecated
    public VirtualHostRealmConfig getVirtualHostRealm();
    
    /**
     * Returns the name of the user.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Returns the password of the user.
     * 
     * @return the password
     */
    public String getPassword();
    
}
