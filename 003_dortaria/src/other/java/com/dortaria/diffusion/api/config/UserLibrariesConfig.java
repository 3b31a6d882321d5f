package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * User libraries configuration interface.
 *
 */
public interface UserLibrariesConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return Server configuration.
   */
  public ServerConfig getServer();

  /**
   * Return the collection of directories.
   *
   * @return The directory collection.
   */
  public List<String> getDirectories();

  /**
   * Add a directory.
   *
   * @param directory
   *          The directory.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void addDirectory(
    String directory) throws
    ConfigException;

  /**
   * Remove all directories.
   */
  public void removeAllDirectories();
}
