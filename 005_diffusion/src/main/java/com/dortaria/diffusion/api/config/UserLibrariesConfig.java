package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * User libraries configuration.
 * 
 */
public interface UserLibrariesConfig extends Config
{
    /**
     * @return the list of user library directories.
     */
    public List<String> getDirectories();

    /**
     * @param directory
     *            the name of the directory to add to list of user library
     *            directories.
     * @throws ConfigException
     *             If directory is invalid.
     */
    public void addDirectory(String directory) throws ConfigException;

    /**
     * Remove all currently defined user directories.
     */
    public void removeAllDirectories();
}
