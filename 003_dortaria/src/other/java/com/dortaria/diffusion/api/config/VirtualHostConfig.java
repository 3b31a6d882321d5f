package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Virtual host configuration interface.
 *
 */
public interface VirtualHostConfig extends Config {

  /**
   * Return the owner configuration reference.
   *
   * @return File service configurationI.
   */
  public FileServiceConfig getFileService();

  /**
   * Return the name.
   *
   * @return The name.
   */
  public String getName();

  /**
   * Return the host name.
   *
   * @return The host name.
   */
  public String getHost();

  /**
   * Return the document root.
   *
   * @return The document root.
   */
  public String getDocumentRoot();

  /**
   * Return the home page.
   *
   * @return The home page.
   */
  public String getHomePage();

  /**
   * Set the error page.
   *
   * @param page
   *          The page.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setErrorPage(
    String page) throws
    ConfigException;

  /**
   * Return the error page.
   *
   * @return The page.
   */
  public String getErrorPage();

  /**
   * Set the static flag.
   *
   * @param isStatic
   *          The static flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setStatic(
    boolean isStatic) throws
    ConfigException;

  /**
   * Return the static flag.
   *
   * @return The static flag.
   */
  public boolean isStatic();

  /**
   * Set the minify flag.
   *
   * @param minify
   *          The minify flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setMinify(
    boolean minify) throws
    ConfigException;

  /**
   * Return the minify flag.
   *
   * @return The minify flag.
   */
  public boolean isMinify();

  /**
   * Set the compression threshold. The threshold is the minimum size in bytes
   * to compress. If set to 0 compression is disabled.
   *
   * @param threshold
   *          The compression threshold in bytes.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setCompressionThreshold(
    int threshold) throws
    ConfigException;

  /**
   * Return the compression threshold. This is the minimum size in bytes to
   * compress.
   *
   * @return The compression threshold in bytes.
   */
  public int getCompressionThreshold();

  /**
   * Set the alias file.
   *
   * @param path
   *          The alias file path.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setAliasFile(
    String path) throws
    ConfigException;

  /**
   * Return the alias file.
   *
   * @return The alias file path.
   */
  public String getAliasFile();

  /**
   * Return the cache configuration.
   *
   * @return Cache configuration.
   */
  public VirtualHostCacheConfig getCache();

  /**
   * Return the list of virtual host realms.
   *
   * @return The list of realms.
   */
  public List<VirtualHostRealmConfig> getRealms();

  /**
   * Return the specified virtual host realm.
   *
   * @param name
   *          The name of the virtual host realm.
   * @return The virtual host realm or null if not found.
   */
  public VirtualHostRealmConfig getRealm(
    String name);

  /**
   * Add a virtual host realm.
   *
   * @param name
   *          The name.
   * @param path
   *          The path.
   * @return The new configuration object.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public VirtualHostRealmConfig addRealm(
    String name,
    String path) throws
    ConfigException;

  /**
   * Remove a virtual host realm.
   *
   * @param name
   *          The name.
   * @return The configuration object associated with the removed realm.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public VirtualHostRealmConfig removeRealm(
    String name) throws
    ConfigException;

  /**
   * Set the debug flag.
   *
   * @param debug
   *          The debug flag.
   * @throws ConfigException
   *           If there is any configuration error.
   */
  public void setDebug(
    boolean debug) throws
    ConfigException;

  /**
   * Return the debug flag.
   *
   * @return The debug flag.
   */
  public boolean isDebug();

}
