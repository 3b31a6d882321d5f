package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link UserLibrariesConfig} represents the user libraries configuration entry for a server. It is used to associate the user libraries with a diffusion server deployment.
 */
public interface UserLibrariesConfig extends Config {
    
    /**
     * Returns the server the user libraries entry belongs to.
     * 
     * @return the server
     */
    @Deprecated
    public ServerConfig getServer();
    
    /**
     * Returns the list of directories forming user libraries which will be scanned for deployable resources.
     * 
     * @return the user library directories
     */
    public List<String> getDirectories();
    
    /**
     * Adds a directory to the user libraries entry.
     * 
     * @param directory the directory
     * 
     * @throws ConfigException
     */
    public void addDirectory(String directory) throws ConfigException;
    
    /**
     * Removes all directories from the user libraries entry.
     */
    public void removeAllDirectories();
    
}
